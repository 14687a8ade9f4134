/*
 * Shows a splash image as the background of its image view, using a drawable found by name at
 * runtime and a plain black background when none is found.
 */
package com.fenmero.app.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenmero.app.R;

public class SplashScreenFragment extends Fragment {

	/**
	 * Created with no arguments, since the view needs none; the instanceof check returns null for
	 * any other type.
	 */
	public static SplashScreenFragment newInstance(final Context context) {
		
		final Fragment fragment = Fragment.instantiate(context, SplashScreenFragment.class.getName());
		if(fragment instanceof SplashScreenFragment)
			return (SplashScreenFragment) fragment;
		else
			return null;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.fenmero_fragment_splashscreen, container, false);
		
		if(null != root) {
			final ImageView imageView = (ImageView) root.findViewById(R.id.fenmero_splash_screen_image);
			if(null != imageView) {
				
				// -1 stays when there is no context, which leads to the black fallback below.
				int id = -1;
				
				final Context context = getContext();
				if(null != context) {
					
					// getResources needs an attached fragment, which the non-null context check
					// above stands in for here.
					final Resources resources = getResources();
					// The drawable is looked up by name, so a missing "fenmero_splash" gives 0.
					id = resources.getIdentifier("fenmero_splash", "drawable", context.getPackageName());
				}
				// Only a positive id is a real drawable; 0 from a failed lookup, or -1, gives the
				// black background.
				imageView.setBackgroundResource(0 < id ? id : android.R.color.black);
			}
		}
		
		return root;
	}
}
