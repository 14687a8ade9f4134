/*
 * Plays a movie in a TextureView inflated from a layout resource and relays the events of a
 * VideoPlayer to one MovieStateListener. The texture and the player can arrive in either order.
 * preparePlayer passes whatever texture is stored so far, and onSurfaceTextureAvailable hands a
 * new Surface to a player that already exists. The stored texture is kept when the view is
 * detached and is put back on the TextureView in onAttachedToWindow. onMeasure fits the texture to
 * a 16:9 frame inside the space offered.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ads.panel.VideoPlayer;
import ads.util.PolyLogger;

import java.io.FileInputStream;

public class FSPinPMovieView extends RelativeLayout implements TextWatcher, TextureView.SurfaceTextureListener, View.OnKeyListener, VideoPlayer.PlayerListener, VideoPlayer.TimeListener {

    /**
     * ムービー状態監視
     */
    public interface MovieStateListener {

        // サーフェスが準備完了
        void onSurfaceReady();

        // プレイ開始
        void onPlay();

        // プログレス更新
        void onProgressChanged(int position);

        // ポジション更新
        void onPositionChanged(double position);

        // エラー発生
        void onMovieError(MediaPlayer what, int extra, int errorCode);

        // ストップ
        void onStop();

        // ムービー再生完了
        void onComplete();
    }

    /**
     * Set through setCallback and may be null; every notifying method checks for null before
     * calling it.
     */
    private MovieStateListener listener;

    // プレイヤー
    private VideoPlayer player;

    // プレイヤー用のサーフェス
    private SurfaceTexture surfaceTexture;

    // ムービーURL
    private String movieUrl;

    // 残り時間とみなすテキスト
    private String lastText;

    // ムービーが再生中か
    private boolean active;

    // ムービーが再生完了したか
    private boolean completed;

    // キーイベントハンドラが有効か
    private boolean keyEnabled;

    // コンテキスト
    private Context context;

    // コンストラクタ
    public FSPinPMovieView(Context context) {
        this(context, null);
    }

    // コンストラクタ
    public FSPinPMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews(context);
    }

    // UI構築
    private void setupViews(Context context) {
        int layoutId = getResources().getIdentifier("fsad_pinp_movie_view_layout", "layout", context.getPackageName());
        // The layout is inflated into this view, so later findViewById calls by resource name
        // search its children.
        LayoutInflater.from(context).inflate(layoutId, this);

        int playerId = getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
        TextureView textureView = findViewById(playerId);
        // This view receives the texture lifecycle callbacks that keep surfaceTexture current.
        textureView.setSurfaceTextureListener(this);

        keyEnabled = false;
        // Being focusable in touch mode lets key events, including back, reach onKey while the
        // view has focus.
        setFocusableInTouchMode(true);
        setOnKeyListener(this);

        active = true;
        completed = false;
    }

    // キーイベントハンドラ
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys are ignored while keyEnabled is false, and both setupViews and preparePlayer set it
        // to false.
        if (keyEnabled == false) {
            return false;
        }

        // Only the release of the back key triggers replay. False is returned in every case, so
        // the key still reaches other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            replay();
        }
        return false;
    }

    // プレイヤーの準備完了を通知
    @Override
    public void onPrepared() {
        if (listener == null) {
            return;
        }
        listener.onPlay();
    }

    // スタートになった際
    @Override
    public void onStart() {
        if (listener == null) {
            return;
        }
        listener.onStop();
    }

    // ロード中のコンテナを非表示
    public void hidePreparingContainer() {
        int id = getResources().getIdentifier("movie_view_preparing_container", "id", context.getPackageName());
        // INVISIBLE keeps the container's space in the layout; showPreparingCover makes it VISIBLE
        // again.
        findViewById(id).setVisibility(INVISIBLE);
    }

    // ウィンドウにアタッチされた際に呼ばれる
    @Override
    @TargetApi(16)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // There is nothing to restore until a texture has been seen, and
        // TextureView.setSurfaceTexture needs API 16 or later.
        if (surfaceTexture == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        TextureView textureView = findViewById(getResources().getIdentifier("movie_texture_view", "id", context.getPackageName()));
        if (textureView == null) {
            return;
        }

        // Reassigning the texture the view already holds is skipped. Otherwise the kept texture is
        // put back so the movie's frames carry over the detach.
        if (textureView.getSurfaceTexture() == surfaceTexture) {
            return;
        }
        textureView.setSurfaceTexture(surfaceTexture);
    }

    // レイアウトのサイズ変更に伴い呼び出される
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A zero height, as with some unspecified specs, would make the aspect ratio meaningless,
        // so default measuring is used instead.
        if (desiredHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float desiredAspect = (float) desiredWidth / desiredHeight;
        float movieAspect = 1.7777778f;
        // For 2400x1080 the aspect ratio 2.22 is above 16:9, so the height stays 1080 and the
        // width becomes 16*1080/9 = 1920. For 1080x1920 the ratio 0.5625 is below it, so the width
        // stays 1080 and the height becomes (int)(9*1080/16.0) = 607.
        boolean isMatchWidth = desiredAspect > movieAspect;

        TextureView textureView = findViewById(getResources().getIdentifier("movie_texture_view", "id", context.getPackageName()));
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        params.height = isMatchWidth ? desiredHeight : (int)(9 * desiredWidth / 16.0f);
        params.width = isMatchWidth ? (int)(16 * desiredHeight / 9.0f) : desiredWidth;
        // The texture params change before super.onMeasure, so the children are measured with the
        // new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // 表面のテクスチャオブジェクトが生成
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
        surfaceTexture = s;
        if (player != null && surfaceTexture != null) {
            // This covers the case where preparePlayer ran before a texture existed and the player
            // was built with a null texture.
            player.setSurface(new Surface(surfaceTexture));
        }

        if (listener != null) {
            // The listener is told the surface is ready whether or not a player exists yet.
            listener.onSurfaceReady();
        }
    }

    // 表面のテクスチャオブジェクトのサイズが変更
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
        surfaceTexture = s;
    }

    // 表面のテクスチャオブジェクトが破棄される
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
        surfaceTexture = s;
        // Returning false tells TextureView not to release the texture itself, which lets the
        // stored texture be reused in onAttachedToWindow.
        return false;
    }

    // 表面のテクスチャオブジェクトが更新される
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture s) {
        surfaceTexture = s;
    }

    // ポーズ
    public void pause() {
        active = false;
        if (player == null) {
            return;
        }
        player.play();
    }

    // レジューム
    public void resume() {
        active = true;
        if (player == null) {
            return;
        }
        player.pause();
    }

    // ムービー停止
    public void stop() {
        active = false;
        if (player == null) {
            return;
        }
        player.resume();
    }

    // リプレイ
    public void replay() {
        if (player == null) {
            return;
        }
        player.stop();
    }

    // プレイヤーのポジションを取得
    public double getMoviePosition() {
        if (player == null) {
            // The position is 0.0 until preparePlayer has created a player.
            return 0.0;
        }
        return player.getPosition();
    }

    // ムービー再生完了を通知
    @Override
    public void onComplete() {
        resume();
        completed = true;
        if (listener == null) {
            return;
        }
        listener.onComplete();
    }

    // ムービーのプレイタイムを通知
    @Override
    public void onDuration(int duration) {
    }

    // プレイヤーのポジションを通知
    @Override
    public void onProgress(double progress) {
        if (listener == null) {
            return;
        }
        listener.onPositionChanged(progress);
    }

    // プレイヤーのプレイタイムを通知
    @Override
    public void onTime(int time) {
        if (listener == null) {
            return;
        }
        // The player's integer time is forwarded as onProgressChanged, and the double from
        // onProgress is forwarded as onPositionChanged.
        listener.onProgressChanged(time);
    }

    // エラーを通知
    @Override
    public void onError(MediaPlayer what, int extra, int errorCode) {
        if (listener == null) {
            return;
        }
        listener.onMovieError(what, extra, errorCode);
    }

    // ロード中のカバーを画像で表示する
    public void showPreparingCover(FileInputStream fileStream) {
        // decodeStream returns null when the stream can't be decoded, and the image view then
        // shows no bitmap. The cover container becomes visible either way.
        Bitmap bitmap = BitmapFactory.decodeStream(fileStream);
        int imageViewId = getResources().getIdentifier("movie_view_preparing_cover", "id", context.getPackageName());
        int preparingContainerId = getResources().getIdentifier("movie_view_preparing_container", "id", context.getPackageName());
        ImageView imageView = findViewById(imageViewId);
        imageView.setImageBitmap(bitmap);
        findViewById(preparingContainerId).setVisibility(VISIBLE);
    }

    // プレイヤーを生成
    public void preparePlayer(FileInputStream fileStream, String movieUrl) {
        // A null stream changes nothing. Only the first call with a stream builds a player; later
        // calls return before movieUrl is touched.
        if (fileStream == null) {
            return;
        }
        if (player != null) {
            return;
        }

        // surfaceTexture may still be null here, and in that case onSurfaceTextureAvailable
        // supplies the surface later.
        player = new VideoPlayer(getContext(), fileStream, surfaceTexture, movieUrl, true);

        // This view takes both the player events and the time events and relays them to the
        // MovieStateListener.
        player.setListener(this);
        player.setTimeListener(this);

        keyEnabled = false;
        this.movieUrl = movieUrl;
    }

    // コールバックを登録
    public void setCallback(MovieStateListener callback) {
        listener = callback;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Repeated text is dropped so that each change is logged once. lastText starts as null, so
        // the first text is always logged.
        if (s.toString().equals(lastText)) {
            return;
        }
        lastText = s.toString();
        PolyLogger.logDebug(getContext(), "left movie duration: " + s.toString() + " sec");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
