/*
 * Forwards each click on its view to the owning TwoButtonDialog's close method.
 */
package ad.display.dialog;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

	final TwoButtonDialog owner;

	CloseClickListener(TwoButtonDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.close();
	}
}
