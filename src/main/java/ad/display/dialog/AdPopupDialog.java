/*
 * Shows a popup ad as a dialog fragment built from an AdPopupInfo held in its arguments.
 * newInstance stores the ad info and records the ad view in the static pendingAd, which the button
 * listeners read to tag their events. onCreateDialog inflates a layout found by resource name,
 * fills in the title and message, and wires up the download and close buttons.
 */
package ad.display.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ad.control.AdEventDispatcher;
import app.ad.popup.AdPopupInfo;
import ads.panel.InfoIconHelper;
import ad.fullscreen.view.PopupAdView;

public class AdPopupDialog extends DialogFragment {

	/**
	 * Each newInstance call with a non-null ad overwrites this, so the listeners report the unit
	 * of the most recently created dialog.
	 */
	static PopupAdView pendingAd;

	public static AdPopupDialog newInstance(final PopupAdView adView, final AdPopupInfo popupAd) {

		final AdPopupDialog frag = new AdPopupDialog();

		// A null ad only reports FAILURE_SHOW_AD for the view's unit, and the returned fragment
		// has no arguments.
		if (popupAd == null) {
			AdEventDispatcher.sendEvent(frag.getActivity(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adView.getAdUnitId());
		} else {
			final Bundle args = new Bundle();
            args.putParcelable("popup_ad", popupAd);
			frag.setArguments(args);
			// Back presses do not close the dialog, so the two buttons are the only way out.
			frag.setCancelable(false);
			pendingAd = adView;
		}
		return frag;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final AdPopupInfo ad = getArguments().getParcelable("popup_ad");
		final String title = ad.getTitle();
		final String message = ad.getMessage();
		final String adUrl = ad.getClickUrl();
		// Resources are looked up by name in the host package at run time, and a missing name
		// gives id 0.
		final int popupViewId = getResources().getIdentifier("fsad_popup_fragment_layout", "layout", getActivity().getPackageName());
		final int titleId = getResources().getIdentifier("popup_dialog_title", "id", getActivity().getPackageName());
		final int messageId = getResources().getIdentifier("popup_dialog_message", "id", getActivity().getPackageName());

		final View adView = LayoutInflater.from(getActivity()).inflate(popupViewId, null);
		((TextView) adView.findViewById(titleId)).setText(title);
		((TextView) adView.findViewById(messageId)).setText(message);
		
		// Load Info Icon
		InfoIconHelper.updateInfoIcon(adView, ad);

		final int downloadId = getResources().getIdentifier("dialog_download_button_text", "string", getActivity().getPackageName());
		final int closeId = getResources().getIdentifier("dialog_close_button_text", "string", getActivity().getPackageName());

		return new AlertDialog.Builder(getActivity())
				.setPositiveButton(downloadId, new PopupDownloadListener(this, adUrl))
				.setNegativeButton(closeId, new PopupCloseListener(this))
				.setView(adView)
				.create();
	}
}
