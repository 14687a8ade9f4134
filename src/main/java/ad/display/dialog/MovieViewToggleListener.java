/*
 * Flips the movie dialog's close button between visible and gone on each click, finding the button
 * by resource name inside the view passed at construction.
 */
package ad.display.dialog;

import android.view.View;
import android.widget.ImageButton;

class MovieViewToggleListener implements View.OnClickListener {

	final ForceMovieDialog2 owner;
	final View          view;

	MovieViewToggleListener(ForceMovieDialog2 owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		int closeButtonId = owner.getResources().getIdentifier("movie_view_close_button", "id", owner.getActivity().getPackageName());
		ImageButton closeButton = (ImageButton)view.findViewById(closeButtonId);

		// 閉じるボタンの表示／非表示を切り替える
		int visibility = (closeButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		closeButton.setVisibility(visibility);
	}
}
