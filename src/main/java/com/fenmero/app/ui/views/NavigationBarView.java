/*
 * A navigation toolbar whose content comes from a layout resource inflated into this
 * ConstraintLayout; its close, back, forward and reload buttons are wired up when the view is
 * constructed. Each button click fans out to every registered listener through a matching notify
 * method. Listeners are held through weak references in a synchronized list, so registering here
 * does not keep a listener alive. The toolbar can show either its background image or a solid
 * color chosen by the caller.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenmero.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***************************************************************************
 * NavigationBarView
 *
 ***************************************************************************/

public final class NavigationBarView extends ConstraintLayout {

    private static final String logTag = "Fenmero_" + NavigationBarView.class.getSimpleName();

    /***************************************************************************
     * ToolbarPosition
     ***************************************************************************/
    public enum ToolbarPosition {
        /**
         * Each value carries a fixed integer code, and fromValue maps the codes back.
         */
        NONE(0), BOTTOM(1), TOP(2), HIDDEN(3);

        public final int value;

        ToolbarPosition(int value) {
            this.value = value;
        }

        /**
         * Only 0 to 3 are accepted; any other code throws IllegalArgumentException.
         */
        public static ToolbarPosition fromValue(int value) {
            switch (value) {
            case 0:
                return NONE;
            case 1:
                return BOTTOM;
            case 2:
                return TOP;
            case 3:
                return HIDDEN;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /***************************************************************************
     * OnNavigationBarItemClickListener
     ***************************************************************************/

    public interface OnNavigationBarItemClickListener {

        /**
         * バックボタン押下時のイベント.
         */
        void onBack(NavigationBarView sender);

        /**
         * フォワードボタン押下時のイベント.
         */
        void onForward(NavigationBarView sender);

        /**
         *「X」ボタン押下時のイベント.
         */
        void onClose(NavigationBarView sender);

        /**
         * リロードボタン押下時のイベント.
         */
        void onReload(NavigationBarView sender);

    }

    private ImageView backgroundImage;
    private ImageButton closeButton;
    /**
     * Registration adds to this list and clicks read from it. An entry whose listener was
     * collected stays in the list and is only skipped.
     */
    private final List<WeakReference<OnNavigationBarItemClickListener>> listeners = Collections
        .synchronizedList(new ArrayList<>());
    private View toolbarView;

    public NavigationBarView(final Context context) {
        super(context);
        this.initViews(context);
    }

    public NavigationBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public NavigationBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    /***************************************************************************
     * private method
     ***************************************************************************/

    private void initViews(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // With a root given and attached, inflate returns the root, so view and toolbarView refer
        // to this NavigationBarView itself.
        final View view = inflater.inflate(R.layout.fenmero_view_navigation, this);
        if (view != null) {
            // Each button is optional: any id the layout lacks is simply left without a click
            // handler.
            final ImageButton closeButton = view.findViewById(R.id.fenmeroNaviBarCloseButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(view1 -> this.notifyClose());
                // Kept so setCloseButtonVisibility can reach the button later; it stays null if
                // the layout has no close button.
                this.closeButton = closeButton;
            }

            final ImageButton backButton = view.findViewById(R.id.fenmeroNaviBarBackButton);
            if (backButton != null) {
                backButton.setOnClickListener(view1 -> this.notifyBack());
            }
            final ImageButton forwardButton = view.findViewById(R.id.fenmeroNaviBarForwardButton);
            if (forwardButton != null) {
                forwardButton.setOnClickListener(view1 -> this.notifyForward());
            }
            final ImageButton reloadButton = view.findViewById(R.id.fenmeroNaviBarReloadButton);
            if (reloadButton != null) {
                reloadButton.setOnClickListener(view1 -> this.notifyReload());
            }
            // Kept for setToolbarColor, which switches between this image and a plain background
            // color.
            this.backgroundImage = view.findViewById(R.id.fenmeroNaviBarBgImage);
        }
        this.toolbarView = view;
    }

    /**
     * Calls onBack on each live listener in the order they were registered; a listener added twice
     * is called twice.
     */
    private void notifyBack() {
        // Iterating over a synchronized list requires holding its lock by hand. Because listeners
        // run while the lock is held, a listener that adds another listener from another thread
        // will block that thread until the loop ends.
        synchronized (this.listeners) {
            for (final WeakReference<OnNavigationBarItemClickListener> ref : this.listeners) {
                final OnNavigationBarItemClickListener listener = ref.get();
                // A cleared weak reference means the listener was garbage collected, so it is
                // passed over.
                if (listener == null) {
                    continue;
                }
                listener.onBack(this);
            }
        }
    }

    /**
     * Same fan-out as notifyBack, calling onClose.
     */
    private void notifyClose() {
        synchronized (this.listeners) {
            for (final WeakReference<OnNavigationBarItemClickListener> ref : this.listeners) {
                final OnNavigationBarItemClickListener listener = ref.get();
                if (listener == null) {
                    continue;
                }
                listener.onClose(this);
            }
        }
    }

    /**
     * Same fan-out as notifyBack, calling onForward.
     */
    private void notifyForward() {
        synchronized (this.listeners) {
            for (final WeakReference<OnNavigationBarItemClickListener> ref : this.listeners) {
                final OnNavigationBarItemClickListener listener = ref.get();
                if (listener == null) {
                    continue;
                }
                listener.onForward(this);
            }
        }
    }

    /**
     * Same fan-out as notifyBack, calling onReload.
     */
    private void notifyReload() {
        synchronized (this.listeners) {
            for (final WeakReference<OnNavigationBarItemClickListener> ref : this.listeners) {
                final OnNavigationBarItemClickListener listener = ref.get();
                if (listener == null) {
                    continue;
                }
                listener.onReload(this);
            }
        }
    }

    /***************************************************************************
     * public method
     ***************************************************************************/

    public void addListener(final OnNavigationBarItemClickListener listener) {
        // Null is ignored. Only a weak reference is stored, so the caller must keep its own strong
        // reference for callbacks to keep arriving.
        if (listener == null) {
            return;
        }
        this.listeners.add(new WeakReference<>(listener));
    }

    /**
     * Expects a View visibility constant such as VISIBLE or GONE; does nothing when the layout had
     * no close button.
     */
    public void setCloseButtonVisibility(final int visibility) {
        final ImageButton closeButton = this.closeButton;
        if (closeButton == null) {
            return;
        }
        closeButton.setVisibility(visibility);
    }

    public void setToolbarColor(int color) {
        // 値が未指定（Integer.MAX_VALUE）の場合はデフォルト画像を設定する
        if (Integer.MAX_VALUE != color) {
            // A real color hides the background image so the solid color set just below shows
            // through.
            if (this.backgroundImage != null) {
                this.backgroundImage.setVisibility(INVISIBLE);
            }
            if (this.toolbarView != null) {
                // Because toolbarView is this view, the color is set on the whole bar.
                this.toolbarView.setBackgroundColor(color);
            }
        } else {
            if (this.backgroundImage != null) {
                // The earlier background color is not cleared here; it stays under the re-shown
                // image.
                this.backgroundImage.setVisibility(VISIBLE);
            }
        }
    }
}
