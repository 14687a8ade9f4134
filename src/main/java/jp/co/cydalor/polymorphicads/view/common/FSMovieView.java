/*
 * A full-screen video ad view that plays a VideoPlayer onto a TextureView and passes player events
 * on to a MovieCallback. A caller creates the player with startAd (from the ad's banner URL) or
 * loadMovie (from a file stream), then calls startMovie or startFrom. Those calls create a
 * ProgressTimer and start playback, and onStart starts the timer once the player reports it has
 * begun. On each timer tick, onTick pauses or resumes the player based on the shared paused flag,
 * how much of the view is on screen and the countdown text that onDuration writes. The surface
 * texture arrives asynchronously and is handed to an existing player at that point. onComplete
 * freezes the last frame into a thumbnail, and finishMovie swaps it back and drops the player.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.panel.ButtonHelper;
import ads.panel.ProgressTimer;
import ads.panel.UrlLauncher;
import ads.panel.VideoPlayer;
import ads.util.PolyLogger;
import ad.control.AdEventDispatcher;
import app.ad.popup.AdPopupInfo;

import java.io.FileInputStream;

public class FSMovieView extends RelativeLayout implements TextWatcher, TextureView.SurfaceTextureListener, View.OnKeyListener, VideoPlayer.PlayerListener, VideoPlayer.TimeListener, ProgressTimer.TimerCallback {

	/**
	 * Set only by the first startAd call with a non-null ad; later ads are ignored. handleClick
	 * reads the click URL from it.
	 */
	private AdPopupInfo ad;
	private String adId;
	private TextView timerText;
	private SurfaceTexture surfaceTexture;
	private ImageButton timerIcon;
	private ImageButton repeatButton;
	/**
	 * Created fresh by startMovie and startFrom, and started by onStart. onComplete and stopMovie
	 * stop it and clear it; onError stops it but keeps the reference.
	 */
	private ProgressTimer movieTimer;
	VideoPlayer player;
	Context context;
	/**
	 * Starts true. pausePlayback sets it, and resumePlayback, startMovie and startFrom clear it.
	 * While it is true, onTick keeps the player paused on every tick.
	 */
	private boolean paused;
	/**
	 * Last countdown text that was logged, so onTextChanged logs each new value only once in a
	 * row.
	 */
	String lastDurationText;
	MovieCallback callback;
	private boolean completed;
	/**
	 * Controls onKey. startAd turns it on, loadMovie turns it off, and setShouldHandleKeyEvent can
	 * override either.
	 */
	private boolean handleKeyEvent;
	boolean playFullMovie;

	public FSMovieView(Context context) {
		this(context, null);
	}

	public FSMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupViews(context);
	}

	private void setupViews(Context context){

		// The layout and view ids are looked up by name at run time, so they must exist under
		// these names in the host app's package.
		int layoutId = this.getResources().getIdentifier("fsad_movie_view_layout", "layout", context.getPackageName());
		View rootView = LayoutInflater.from(context).inflate(layoutId, this);

		int closeButtonId = this.getResources().getIdentifier("movie_view_close_button", "id", this.context.getPackageName());
		int soundButtonId = this.getResources().getIdentifier("movie_view_sound_button", "id", this.context.getPackageName());
		int repeatButtonId = this.getResources().getIdentifier("movie_view_finish_repeat", "id", this.context.getPackageName());

		ImageButton closeButton = (ImageButton) rootView.findViewById(closeButtonId);
		ImageButton soundButton = (ImageButton) rootView.findViewById(soundButtonId);
		repeatButton = (ImageButton) rootView.findViewById(repeatButtonId);

		// Stays hidden until hideControls shows it in place of the countdown.
		repeatButton.setVisibility(View.GONE);

		closeButton.setOnClickListener(new MovieReplayClickListener(this));
		soundButton.setOnClickListener(new MovieSoundClickListener(this, rootView));
		repeatButton.setOnClickListener(new MovieActionClickListener(this));

        this.setOnClickListener(new MovieTapClickListener(this));

		int movieTextureViewId = this.getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
		int movieTimerTextId = this.getResources().getIdentifier("movie_view_timer_text", "id", this.context.getPackageName());

		TextureView textureView = (TextureView) this.findViewById(movieTextureViewId);
		// The surface is created asynchronously; onSurfaceTextureAvailable stores it and gives it
		// to a player that was created before it existed.
		textureView.setSurfaceTextureListener(this);

		timerText = (TextView) rootView.findViewById(movieTimerTextId);
		// Listening to the timer text lets onTextChanged log each countdown value that onDuration
		// writes.
		timerText.addTextChangedListener(this);

		int timerIconId = this.getResources().getIdentifier("movie_view_timer_icon", "id", this.context.getPackageName());
		timerIcon = (ImageButton) rootView.findViewById(timerIconId);

		ButtonHelper.attachColorTouchListener(this.getContext(), closeButton);
		ButtonHelper.attachColorTouchListener(this.getContext(), soundButton);
		ButtonHelper.attachColorTouchListener(this.getContext(), repeatButton);

		handleKeyEvent = false;

		// The view must be focusable in touch mode to receive key events such as back through
		// onKey.
		this.setFocusableInTouchMode(true);
		this.setOnKeyListener(this);

		this.paused = true;
		this.completed = false;
	}

    /**
     * Pauses playback before opening the ad's click URL and sending the click event. Needs startAd
     * to have set this.ad, since the URL is read from it.
     */
    void handleClick(View view)
    {
    	Log.d("NAST", "++ performClick");
        pausePlayback();
        UrlLauncher.open(view.getContext(), this.ad.getClickUrl());
        AdEventDispatcher.sendEvent(view.getContext(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD, this.adId);
    }

	/**
	 * Divides the height of the given visible rect by the height of the parent's hit rect and
	 * returns true only when the result is strictly above two thirds. With a parent 900 px tall,
	 * 601 visible px gives about 0.668 and returns true, while 600 px gives exactly 2/3 and
	 * returns false. A zero-height parent returns false before any division.
	 */
	private boolean isMostlyVisible(Rect visibleRect){

		Rect parentRect = new Rect();
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.getHitRect(parentRect);

		float requiredVisibleHeight = Math.abs(visibleRect.bottom - visibleRect.top);
		float viewHeight = Math.abs(parentRect.bottom - parentRect.top);

		if(viewHeight == 0.0F)
			return false;

		final float visiblePerc = 2.0f / 3.0f;
		float visibleRatio = requiredVisibleHeight / viewHeight;

		if (visibleRatio > visiblePerc)
			return true;

		return false;
	}

	/**
	 * Player readiness is reported to the callback as onControlsHidden. Like the other relays in
	 * this view, it does nothing when no callback is set.
	 */
	@Override
	public void onPrepared() {

		if(this.callback == null)
			return;

		this.callback.onControlsHidden();
	}

	@Override
	public void onProgress(double progress) {

		if(this.callback == null)
			return;

		this.callback.onPositionUpdate(progress);
	}

	@Override
	public void onTime(int time) {

		if(this.callback == null)
			return;

		this.callback.onSecondsLeft(time);
	}

	/**
	 * The timer is stopped before the callback check, so ticks end even when no callback is set.
	 */
	@Override
	public void onError(MediaPlayer mp, int what, int extra) {

		if (this.movieTimer != null)
			this.movieTimer.stop();

		if(this.callback == null)
			return;

		this.callback.onMovieError(mp, what, extra);
	}

	/**
	 * Creates a player that streams from the ad's banner URL and turns on back-key handling. A
	 * null ad, or a player that already exists, stops it before any player is made. The texture
	 * passed in may still be null; onSurfaceTextureAvailable supplies it later.
	 */
	public void startAd(AdPopupInfo ad, String adId) {

		if (ad == null)
			return;

		// this.ad may be set here even when an existing player makes the call return just below.
		if (this.ad == null)
			this.ad = ad;

		if (this.player != null)
			return;

		this.player = new VideoPlayer(this.getContext(), ad.getBannerUrl(), this.surfaceTexture, adId);
		this.player.setListener((VideoPlayer.PlayerListener) this);
		this.player.setTimeListener((VideoPlayer.TimeListener) this);

		this.handleKeyEvent = true;
		this.adId = adId;
	}

	/**
	 * Decodes the stream into a bitmap and shows it in the preparing container until
	 * hidePreparingCover hides that container.
	 */
	public void showCoverImage(FileInputStream fileStream) {

		Bitmap image = BitmapFactory.decodeStream(fileStream);
		int thumbnailId = this.getResources().getIdentifier("movie_view_preparing_cover", "id", this.context.getPackageName());
		int containerId = this.getResources().getIdentifier("movie_view_preparing_container", "id", this.context.getPackageName());
		ImageView thumbnail = (ImageView) this.findViewById(thumbnailId);

		thumbnail.setImageBitmap(image);
		this.findViewById(containerId).setVisibility(View.VISIBLE);
	}

	/**
	 * Like startAd, but plays from a local stream and turns back-key handling off. A null stream
	 * or an existing player makes it do nothing, so a second call keeps the first player and its
	 * adId.
	 */
	public void loadMovie(FileInputStream fileStream, String adId){

		if (fileStream == null)
			return;

		if (this.player != null)
			return;

		this.player = new VideoPlayer(this.getContext(), fileStream, this.surfaceTexture, adId);
		this.player.setListener((VideoPlayer.PlayerListener)this);
		this.player.setTimeListener((VideoPlayer.TimeListener) this);

		this.handleKeyEvent = false;
		this.adId = adId;
	}

	/**
	 * Pauses, copies the current frame from the TextureView into the completion thumbnail and
	 * hides the texture view, so the last frame stays on screen; finishMovie undoes this swap. It
	 * then stops and drops the timer so no more ticks arrive before onMovieCompleted is reported.
	 */
	@Override
	public void onComplete() {
		pausePlayback();

		int textureViewid = this.getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
		int thumbnailId = this.getResources().getIdentifier("movie_view_complete_thumbnail", "id", this.context.getPackageName());

		TextureView textureView = (TextureView) this.findViewById(textureViewid);
		ImageView thumbnail = (ImageView) this.findViewById(thumbnailId);
		thumbnail.setVisibility(View.VISIBLE);
		if (textureView != null && thumbnail != null){
			Bitmap video_bmp = textureView.getBitmap();
			thumbnail.setImageBitmap(video_bmp);
			textureView.setVisibility(View.INVISIBLE);
		}

		this.completed = true;

		if(this.movieTimer != null){
			this.movieTimer.stop();
			this.movieTimer = null;
		}

		if(this.callback == null)
			return;

		this.callback.onMovieCompleted();
	}

    /**
     * Runs on each ProgressTimer tick and decides whether the player should run. A set paused flag
     * keeps it paused. A view that is fully off screen, or that shows no more than two thirds of
     * its parent's height, pauses the player. A countdown at zero or below leaves it as it is.
     * Only when every check passes does it resume, which also clears paused.
     */
    @Override
    public void onTick(double progress) {

        Rect visibleRect = new Rect();
        // getLocalVisibleRect returns false when no part of the view is visible.
        boolean partialVis = this.getLocalVisibleRect(visibleRect);

        if(paused){
        	pausePlayback();
            return;
        }

        if(! partialVis){
            // Pausing the player directly leaves paused false, so a later tick resumes playback
            // once the view is visible enough again.
            if(this.player != null)
                this.player.pause();
            return;
        }

		if(isMostlyVisible(visibleRect) == false){
			if(this.player != null)
				this.player.pause();
			return;
		}

        // The seconds left are read back from the text onDuration wrote, so that text must hold a
        // plain integer.
        int leftSec = Integer.valueOf(timerText.getText().toString());
		if(leftSec <= 0)
			return;

        resumePlayback();
    }

	/**
	 * The text set here both triggers the log in onTextChanged and feeds the countdown check in
	 * onTick.
	 */
	@Override
	public void onDuration(int duration) {
		timerText.setText(String.valueOf(duration));
	}

	/**
	 * Starts the timer only when the player reports it has started, so ticks begin with playback.
	 * The timer must already exist from startMovie or startFrom.
	 */
	@Override
	public void onStart() {

		if (this.movieTimer != null)
			this.movieTimer.start();

		if(this.callback == null)
			return;

		this.callback.onControlsShown();
	}

	/**
	 * Like startMovie, but seeks to position before playing. The timer and flag are set even with
	 * no player, in which case nothing plays and the container's visibility is unchanged.
	 */
	public void startFrom(double position) {
		this.movieTimer = new ProgressTimer(this);
		this.paused = false;

		if (this.player == null)
			return;

		this.player.setPosition(position);
		this.player.play();

		int containerId = this.getResources().getIdentifier("movie_view_container", "id", this.context.getPackageName());
		this.findViewById(containerId).setVisibility(View.VISIBLE);
	}

	/**
	 * Needs a non-null player. It stops and drops the player so a later startAd or loadMovie can
	 * create a new one, then brings back the texture view in place of the completion thumbnail and
	 * restores the countdown controls.
	 */
	public void finishMovie() {
		this.player.stop();
		this.player = null;

		int textureViewId = this.getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
		int thumbnailId = this.getResources().getIdentifier("movie_view_complete_thumbnail", "id", this.context.getPackageName());

		TextureView textureView = (TextureView) this.findViewById(textureViewId);
		ImageView thumbnail = (ImageView) this.findViewById(thumbnailId);
		textureView.setVisibility(View.VISIBLE);
		thumbnail.setVisibility(View.INVISIBLE);

		showControls();
	}

	public void hidePreparingCover() {
		int containerId = this.getResources().getIdentifier("movie_view_preparing_container", "id", this.context.getPackageName());
		this.findViewById(containerId).setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates a new ProgressTimer (started later by onStart) and clears paused, then plays and
	 * shows the movie container. With no player, only the timer and the flag change.
	 */
	public void startMovie() {
		this.movieTimer = new ProgressTimer(this);
		this.paused = false;

		if (this.player == null)
			return;

		this.player.play();

		int containerId = this.getResources().getIdentifier("movie_view_container", "id", this.context.getPackageName());
		this.findViewById(containerId).setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the stream on the first call and starts playback once the player is prepared; the
	 * force movie calls it again when the player reports prepared.
	 */
	public void play(FileInputStream fileStream, String adId) {
		loadMovie(fileStream, adId);
		startMovie();
	}

	public void toggleMute() {
		if (this.player == null)
			return;
		this.player.toggleMute();
	}

	/**
	 * Sets the flag even without a player, so onTick keeps playback paused until resumePlayback,
	 * startMovie or startFrom clears it.
	 */
	public void pausePlayback() {
		this.paused = true;
		if(this.player == null)
			return;
		this.player.pause();
	}

	public double getMoviePosition() {
		if(this.player == null)
			return 0.0f;
		return this.player.getPosition();
	}

	public void resumePlayback() {
		this.paused = false;
		if(this.player == null)
			return;
		this.player.resume();
	}

	/**
	 * Stops and drops the timer, then stops the player but keeps its reference. startAd and
	 * loadMovie therefore still see a player and do nothing; finishMovie is what clears it.
	 */
	public void stopMovie() {
		if(this.movieTimer != null){
			this.movieTimer.stop();
			this.movieTimer = null;
		}
		if(this.player == null)
			return;
		this.player.stop();
	}

	/**
	 * Replaces the countdown text and icon with the repeat button; showControls does the reverse.
	 */
	public void hideControls() {
		this.timerText.setVisibility(View.GONE);
		this.timerIcon.setVisibility(View.GONE);
		this.repeatButton.setVisibility(View.VISIBLE);
	}

	public void showControls() {
		this.timerText.setVisibility(View.VISIBLE);
		this.timerIcon.setVisibility(View.VISIBLE);
		this.repeatButton.setVisibility(View.GONE);
	}

	/**
	 * When the view is attached again, the stored surface texture is put back into the TextureView
	 * if it holds a different one, so the player keeps drawing to the texture it was given.
	 * TextureView.setSurfaceTexture needs API 16, hence the version check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if(this.surfaceTexture == null)
			return;

		if (Build.VERSION.SDK_INT < 16)
			return;

		int textureId = this.getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
		TextureView textureView = (TextureView)this.findViewById(textureId);
		if (textureView == null)
			return;

		SurfaceTexture texture = textureView.getSurfaceTexture();
		if (texture == this.surfaceTexture)
			return;

		textureView.setSurfaceTexture(this.surfaceTexture);
	}

	/**
	 * Stops the movie when back is released while key handling is on. It always returns false, so
	 * the event still reaches other handlers.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		if (this.handleKeyEvent == false)
			return false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
			stopMovie();

		return false;
	}

	/**
	 * With a 1920x1000 space (ratio 1.92, wider than 16:9), the height stays 1000 and the width
	 * becomes 1777. With 1080x1920, the width stays 1080 and the height becomes 607. The layout
	 * params are changed before super.onMeasure so the children are measured with them, and a
	 * height of 0 skips the resize.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (height <= 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// keep the texture view at 16:9 inside the available space
		boolean horizontantMode = (float) width / height > (16.0f / 9.0f);
		int textureId = this.getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
		View view = this.findViewById(textureId);
		ViewGroup.LayoutParams params = view.getLayoutParams();

		params.height = horizontantMode ? height : (int) (width * 9.0f / 16.0f);
		params.width = horizontantMode ? (int) (height * 16.0f / 9.0f) : width;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Stores the new surface and wraps it for a player that was created while the surface was
	 * still null, then tells the callback through onMovieReady.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

		this.surfaceTexture = surface;

		if(this.player != null && this.surfaceTexture != null)
			this.player.setSurface(new Surface(this.surfaceTexture));

		if(this.callback == null)
			return;

		this.callback.onMovieReady();
	}

	/**
	 * Returning false means TextureView does not release the texture, so the stored reference
	 * stays usable when onAttachedToWindow sets it back.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

		this.surfaceTexture = surface;

		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		this.surfaceTexture = surface;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		this.surfaceTexture = surface;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * Logs the countdown only when the text differs from the last value logged.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(s.toString().equals(this.lastDurationText))
			return;
		this.lastDurationText = s.toString();
		PolyLogger.logDebug(this.getContext(), "left movie duration: " + s.toString() + " sec");
	}

	@Override
	public void afterTextChanged(Editable s) { }

	public void setCallback(MovieCallback callback) {
		this.callback = callback;
	}

	public void setPlayFullMovie(boolean playFull) {
		playFullMovie = playFull;
	}

	public void setShouldHandleKeyEvent(boolean handle) {
		handleKeyEvent = handle;
	}

	/**
	 * This view calls onMovieReady, onControlsShown, onControlsHidden, onPositionUpdate,
	 * onSecondsLeft, onMovieError and onMovieCompleted, each skipped when no callback is set.
	 */
	public interface MovieCallback{
		void onMovieStopped();
		void onCountdownStopped();
		void onSoundChanged(boolean enabled);
		void onMovieReady();
		void onControlsShown();
		void onControlsHidden();
		void onPositionUpdate(double percentage);
		void onSecondsLeft(int time);
		void onMovieError(MediaPlayer mp, int what, int extra);
		void onMovieCompleted();
	}
}
