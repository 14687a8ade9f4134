/*
 * Shows a native ad bound from an AdMarkup: headline, call-to-action text, an icon, a banner image
 * and a five-star rating. setNastData sets the texts, starts a chain of two downloads and crops
 * the star images to match the rating. The first download finishes with the icon and starts the
 * second, whose result fills the banner; the nastLoaded flag tells the two results apart. Button
 * and banner clicks go to listener classes that are given this view. The texture view is hidden,
 * but onMeasure still sizes it to 16:9.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.panel.AdDownloadTask;
import ads.panel.ButtonHelper;
import ad.request.AdMarkup;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class FSNastView extends RelativeLayout implements AdDownloadTask.DownloadListener{

	private TextView titleView;
	private TextView adButtonTextView;
	private ImageView iconView;
	private ImageView bannerView;
	private ImageView rateView1;
	private ImageView rateView2;
	private ImageView rateView3;
	private ImageView rateView4;
	private ImageView rateView5;
	NastCallback callback;
	AdMarkup nastData;
	/**
	 * False while the icon download is pending and true after it arrives, so onDownloadComplete
	 * sends the next stream to the banner. setNastData resets it.
	 */
	private boolean nastLoaded;
	/**
	 * Uncropped bitmap for each star view, saved on the first crop so later crops start from the
	 * full image rather than from an already cropped one.
	 */
	private final Map<ImageView, Bitmap> starBitmaps = new HashMap<ImageView, Bitmap>();

	private Context context;

	public FSNastView(Context context) {
		this(context, null);
	}

	public FSNastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupViews(context);
	}

	private void setupViews(Context context) {

		int layoutId = this.getResources().getIdentifier("fsad_nast_layout", "layout", context.getPackageName());
		View rootView = LayoutInflater.from(context).inflate(layoutId, this);

		int closeButtonId = this.getResources().getIdentifier("nast_view_close_button", "id", this.context.getPackageName());
		int adButtonId = this.getResources().getIdentifier("nast_view_ad_button", "id", this.context.getPackageName());
		int repeatButtonId = this.getResources().getIdentifier("nast_view_finish_repeat", "id", this.context.getPackageName());

		ImageButton closeButton = (ImageButton) rootView.findViewById(closeButtonId);
		ImageButton adButtonView = (ImageButton) rootView.findViewById(adButtonId);
		ImageButton repeatButton = (ImageButton) rootView.findViewById(repeatButtonId);
		closeButton.setOnClickListener(new NastCloseClickListener(this));
		adButtonView.setOnClickListener(new NastActionClickListener(this));
		repeatButton.setOnClickListener(new NastSkipClickListener(this));

		int titleViewid = this.getResources().getIdentifier("nast_view_title", "id", this.context.getPackageName());
		int buttonTextViewid = this.getResources().getIdentifier("nast_view_ad_button_text", "id", this.context.getPackageName());
		titleView = (TextView) rootView.findViewById(titleViewid);
		adButtonTextView = (TextView) rootView.findViewById(buttonTextViewid);

		int iconViewid = this.getResources().getIdentifier("nast_view_ad_icon", "id", this.context.getPackageName());
		int bannerViewid = this.getResources().getIdentifier("nast_view_ad_banner", "id", this.context.getPackageName());
		iconView = (ImageView) rootView.findViewById(iconViewid);
		bannerView = (ImageView) rootView.findViewById(bannerViewid);
		bannerView.setOnClickListener(new NastTapClickListener(this));

		int rateViewid1 = this.getResources().getIdentifier("nast_view_ad_rate_01", "id", this.context.getPackageName());
		int rateViewid2 = this.getResources().getIdentifier("nast_view_ad_rate_02", "id", this.context.getPackageName());
		int rateViewid3 = this.getResources().getIdentifier("nast_view_ad_rate_03", "id", this.context.getPackageName());
		int rateViewid4 = this.getResources().getIdentifier("nast_view_ad_rate_04", "id", this.context.getPackageName());
		int rateViewid5 = this.getResources().getIdentifier("nast_view_ad_rate_05", "id", this.context.getPackageName());
		rateView1 = (ImageView) rootView.findViewById(rateViewid1);
		rateView2 = (ImageView) rootView.findViewById(rateViewid2);
		rateView3 = (ImageView) rootView.findViewById(rateViewid3);
		rateView4 = (ImageView) rootView.findViewById(rateViewid4);
		rateView5 = (ImageView) rootView.findViewById(rateViewid5);

		ButtonHelper.attachColorTouchListener(this.getContext(), closeButton);
		ButtonHelper.attachColorTouchListener(this.getContext(), adButtonView);

		int movieTextureViewId = this.getResources().getIdentifier("nast_texture_view", "id", this.context.getPackageName());
		TextureView textureView = (TextureView) rootView
				.findViewById(movieTextureViewId);
		// Starts hidden; onMeasure still sizes it to 16:9.
		textureView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps the top fraction of the star's original bitmap, so a 40 px star at 0.5 becomes 20 px.
	 * The first crop of a view needs its drawable to be a BitmapDrawable. The fraction must leave
	 * at least one pixel, since Bitmap.createBitmap rejects a height of 0.
	 */
	public void cropImageHeight(ImageView imageView, float percentage) {

		Bitmap bmp = starBitmaps.get(imageView);
		if (bmp == null) {
			BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
			bmp = drawable.getBitmap();
			starBitmaps.put(imageView, bmp);
		}
		int croppedHeight = (int) (bmp.getHeight() * percentage);

		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), croppedHeight, null, true);
		imageView.setImageBitmap(bmp);
	}

	/**
	 * The first result after setNastData goes to the icon and starts the primary image download,
	 * read from nastData. Any later result goes to the banner.
	 */
	@Override
	public void onDownloadComplete(FileInputStream inputStream) {

		if(nastLoaded == false) {
			setIconImage(inputStream);
			nastLoaded = true;
			AdDownloadTask downloadTask = new AdDownloadTask(context, this);
			downloadTask.execute(this.nastData.primaryImage.url);
		} else {
			setBannerImage(inputStream);
		}
	}

	/**
	 * A failure leaves the image view unchanged; if the icon fails, the banner download is never
	 * started.
	 */
	@Override
	public void onDownloadFailed() {
	}

	public void setIconImage(FileInputStream inputStream) {

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		iconView.setImageBitmap(bitmap);
		iconView.setVisibility(View.VISIBLE);
	}

	public void setBannerImage(FileInputStream inputStream) {

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		bannerView.setImageBitmap(bitmap);
		bannerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same 16:9 fitting as the movie view, applied to nast_texture_view. For example, a 1000x1000
	 * space gives width 1000 and height 562.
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

		int textureId = this.getResources().getIdentifier("nast_texture_view", "id", this.context.getPackageName());
		View view = this.findViewById(textureId);
		ViewGroup.LayoutParams params = view.getLayoutParams();

		params.height = horizontantMode ? height : (int) (width * 9.0f / 16.0f);
		params.width = horizontantMode ? (int) (height * 16.0f / 9.0f) : width;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setCallback(NastCallback callback) {
		this.callback = callback;
	}

	/**
	 * A null argument is ignored. Otherwise it sets the texts, starts the image chain with the
	 * secondary image and sets the stars from the advertiser text parsed as a float, which must be
	 * a number. "3.5" fills stars one to three and crops star four to half its height. "5" fills
	 * all five and skips the partial step, since rate is not below 5.
	 */
	public void setNastData(AdMarkup nastData) {
		if(nastData == null)
			return;
		this.nastData = nastData;

		titleView.setText(this.nastData.headline.text);
		adButtonTextView.setText(this.nastData.callToAction.text);

		nastLoaded = false;
		AdDownloadTask downloadTask = new AdDownloadTask(context, this);
		downloadTask.execute(this.nastData.secondaryImage.url);

		float rate = Float.parseFloat(this.nastData.advertiser.text);
		// The fractional part is taken before rate is cut down to a whole number.
		float percentage = rate - (int) rate;
		rate = (int) rate;

		ImageView[] rateViews = {rateView1, rateView2, rateView3, rateView4, rateView5};
		for(int i = 0; i < rate; i++) {
			cropImageHeight(rateViews[i], 1.0f);
		}

		// The rate < 5 check keeps the index of the partial star within the five views.
		if(rate < 5.0f && percentage > 0.0f) {
			cropImageHeight(rateViews[(int) rate], percentage);
		}
	}

	public interface NastCallback{
		void onBannerClicked();
		void onAdClosed();
		void onLinkOpened(String clickUrl);
	}
}
