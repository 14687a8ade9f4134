/*
 * Shows a full-screen splash image chosen by the current orientation, with optional ads, and ends
 * itself after an optional timeout or on a hide action. The two image URIs and the timeout come
 * from the saved instance state first; when a launching intent exists, its extras then replace
 * them. onSaveInstanceState writes the same keys the intent extras use, so restoreState reads
 * both. onStart arms the timeout, and onNewIntent handles a hide sent to an already running
 * instance.
 */
package com.fenmero.app.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmero.app.R;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;

public class SplashScreenActivity extends AppCompatActivity {
	
	private static final String LOG_TAG = "Fenmero_" + SplashScreenActivity.class.getSimpleName();
	
	/**
	 * Both actions are compared with equals against the intent action, so a sender must use these
	 * exact strings.
	 */
	public static final String INTENT_ACTION_HIDE = ".ACTION_HIDE";
	public static final String INTENT_ACTION_SHOW = ".ACTION_SHOW";
	
	public static final String INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI = "PORTRAIT_IMAGE_URI";
	public static final String INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI = "LANDSCAPE_IMAGE_URI";
	public static final String INTENT_LONG_EXTRA_TIMEOUT = "TIMEOUT";
	
	private Uri portraitImageUri;
	private Uri landscapeImageUri;
	/**
	 * -1 means no timeout; only a positive value schedules an automatic finish.
	 */
	private long timeoutMillis;
	
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so the
	 * delayed finish runs on that thread.
	 */
	private final Handler handler = new Handler();
	
	private void restoreState(final Bundle savedInstanceState) {
		
		if(null != savedInstanceState) {
			
			portraitImageUri = savedInstanceState.getParcelable(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI);
			landscapeImageUri = savedInstanceState.getParcelable(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI);
			
			// An absent key gives -1, the same "no timeout" value onCreate starts from.
			timeoutMillis = savedInstanceState.getLong(INTENT_LONG_EXTRA_TIMEOUT, -1);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Start from no images and no timeout, then let the saved state fill in what it has.
		portraitImageUri = null;
		landscapeImageUri = null;
		timeoutMillis = -1;
		restoreState(savedInstanceState);
		
		final Intent intent = getIntent();
		if(null != intent) {
			
			// An intent that lacks an extra yields null or -1 here, replacing whatever the saved
			// state restored.
			portraitImageUri = intent.getParcelableExtra(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI);
			landscapeImageUri = intent.getParcelableExtra(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI);
			timeoutMillis = intent.getLongExtra(INTENT_LONG_EXTRA_TIMEOUT, -1);
			// A hide that finds no splash screen (its timeout ended it) shows none.
			if(INTENT_ACTION_HIDE.equals(intent.getAction())) {
				// Finishing before setContentView means no layout or ads are set up for a hide
				// intent.
				finish();
				return;
			}
		}
		setContentView(R.layout.fenmero_activity_splash_screen);
		
		// AdsView.from may return null, in which case the screen runs without ads.
		final IAdsView adsView = AdsView.from(this);
		if(null != adsView)
			adsView.initAds(this);
		
		final ImageView imageView = (ImageView) findViewById(R.id.fenmero_splash_screen_image);
		if(null != imageView) {
			Uri imageUri = null;
			// For example, a landscape device shows landscapeImageUri; if that extra was not
			// supplied, the URI passed on is null.
			switch(getResources().getConfiguration().orientation){
				
			case Configuration.ORIENTATION_LANDSCAPE:
				
				imageUri = landscapeImageUri;
				break;
			
			case Configuration.ORIENTATION_PORTRAIT:
				
				imageUri = portraitImageUri;
				break;
			
			default:
				
				// undefined orientation: leave the image untouched
				return;
			}
			imageView.setImageURI(imageUri);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		
		super.onNewIntent(intent);
		
		// Any action other than hide is ignored here, and the stored URIs and timeout are not
		// updated from the new intent.
		if(INTENT_ACTION_HIDE.equals(intent.getAction()))
			finish();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		final IAdsView adsView = AdsView.from(this);
		if(null != adsView)
			adsView.onPause();
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		final IAdsView adsView = AdsView.from(this);
		if(null != adsView)
			adsView.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Null URIs are left out, so restoreState reads null for them; the timeout is always
		// written, including -1.
		if(null != portraitImageUri)
			outState.putParcelable(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI, portraitImageUri);
		if(null != landscapeImageUri)
			outState.putParcelable(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI, landscapeImageUri);
		outState.putLong(INTENT_LONG_EXTRA_TIMEOUT, timeoutMillis);
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// onStart runs again after every stop and restart, and each run posts a new delayed finish
		// without removing earlier ones.
		if(0 < timeoutMillis)
			handler.postDelayed(() -> {
					
					// Skips the call when the activity is already finishing, for example after a
					// hide intent ended it first.
					if(isFinishing())
						return;
					finish();
				},
				timeoutMillis);
	}
}
