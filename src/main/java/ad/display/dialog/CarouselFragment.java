/*
 * Shows one carousel page: a web ad with a footer button and text, built from an AdPopupInfo held
 * in the fragment arguments. newInstance stores the ad and page number and sets the static host,
 * which all pages and the footer listener share, so the last call wins. onCreateView binds the
 * footer and registers the fragment as a global-layout listener. On the first layout,
 * onGlobalLayout renders the web ad, updates the info icon and unregisters itself.
 */
package ad.display.dialog;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import ad.control.AdEventDispatcher;
import ad.fullscreen.view.CarouselFsAd;
import ads.panel.ButtonHelper;
import ads.panel.InfoIconHelper;
import ads.panel.NoScrollBarWebView;
import ads.panel.WebAdPanel;
import app.ad.popup.AdPopupInfo;

import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class CarouselFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    // ********** Private Fields ********** //

    static CarouselFsAd host = null;
    /**
     * Set in onCreateView, and returned by getView as well.
     */
    private View rootView = null;

    // ********** Private Methods ********** //

    private void removeLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener){
        if(vto == null) return;
        // Below API 16 only the older method name exists.
        if(Build.VERSION.SDK_INT < 16) {
            vto.removeGlobalOnLayoutListener(listener);
        } else {
            vto.removeOnGlobalLayoutListener(listener);
        }
    }

    // ********** Public Methods ********** //

    public CarouselFragment() {
        // Required empty public constructor
    }

    public static CarouselFragment newInstance(CarouselFsAd activity, AdPopupInfo ad, int page) {
        CarouselFragment fragment = new CarouselFragment();
        // With a null ad the fragment gets no arguments and the host is not updated.
        if (ad == null) return fragment;

        Bundle args = new Bundle();
        args.putParcelable("carousel_ad", ad);
        args.putInt("carousel_page_position", page);
        fragment.setArguments(args);

        host = activity;
        return fragment;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int layoutResId = getResources().getIdentifier("fsad_carousel_fragment_layout",
                                                       "layout",
                                                       getActivity().getPackageName());
        rootView = inflater.inflate(layoutResId, null);
        // Registered before the argument checks. If the arguments or the ad are missing,
        // onGlobalLayout returns before unregistering, so it runs again on every layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (getArguments() == null) {
            return rootView;
        }

        AdPopupInfo adInfo = getArguments().getParcelable("carousel_ad");
        if (adInfo == null) {
            AdEventDispatcher.sendEvent(rootView.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD,
                    host.getAdUnitId());
            return rootView;
        }
        // The footer text shows the ad's message, not its title.
        String title = adInfo.getMessage();
        String buttonText = adInfo.getButtonText();
        int buttonDrawableId = ButtonHelper.getButtonDrawableId(getActivity(), adInfo.getDisplayType(), true);

        int buttonResId = getResources().getIdentifier("carousel_footer_button", "id", getActivity().getPackageName());
        int textViewId = getResources().getIdentifier("carousel_footer_text", "id", getActivity().getPackageName());
        int customTextViewId = getResources().getIdentifier("carousel_footer_button_custom_text", "id", getActivity().getPackageName());

        ImageButton footerButton = rootView.findViewById(buttonResId);
        TextView footerText = rootView.findViewById(textViewId);
        // The custom text view is looked up only when the ad has button text; otherwise the button
        // shows only its drawable.
        FSAutoFontSizeTextView customTextView = buttonText == null ? null :
                                                rootView.findViewById(customTextViewId);

        footerButton.setImageResource(buttonDrawableId);
        footerText.setText(title);
        if (customTextView != null) {
            customTextView.setTextWithResize(buttonText);
            customTextView.setVisibility(View.VISIBLE);
        }
        footerButton.setOnClickListener(new CarouselFooterClickListener(this, adInfo));

        // With custom text, the touch feedback also covers the text; without it, only the button
        // color changes.
        if (customTextView != null) {
            ButtonHelper.attachTextTouchListener(getActivity(), footerButton, customTextView);
        } else {
            ButtonHelper.attachColorTouchListener(getActivity(), footerButton);
        }

        return rootView;
    }

    @Override
    public void onGlobalLayout() {
        // The panel is created even when the checks below return early.
        WebAdPanel panel = new NoScrollBarWebView();

        if (getArguments() == null) {
            return;
        }

        AdPopupInfo ad = getArguments().getParcelable("carousel_ad");
        if (ad == null) {
            return;
        }

        int webViewResId = getResources().getIdentifier("carousel_web_view", "id", getActivity().getPackageName());
        // Runs on the first layout pass after the view is attached, with the shared host passed to
        // the panel.
        panel.show(this, host, webViewResId, ad);

        InfoIconHelper.updateInfoIcon(rootView, ad);
        // Unregistering here makes the render run only once for a page with a valid ad.
        removeLayoutListener(rootView.getViewTreeObserver(), this);
    }
}
