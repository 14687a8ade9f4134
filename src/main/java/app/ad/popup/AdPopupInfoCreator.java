/*
 * Rebuilds AdPopupInfo objects for Android's Parcelable machinery. createFromParcel reaches the
 * Parcel constructor through fromParcel, and newArray allocates through newArray2.
 */
package app.ad.popup;

import android.os.Parcel;
import android.os.Parcelable;

final class AdPopupInfoCreator implements Parcelable.Creator<AdPopupInfo> {

	public AdPopupInfo fromParcel(Parcel in) {
		return new AdPopupInfo(in);
	}

	public AdPopupInfo[] newArray2(int size) {
		return new AdPopupInfo[size];
	}

	@Override
	public AdPopupInfo createFromParcel(Parcel source) {
		return fromParcel(source);
	}

	@Override
	public AdPopupInfo[] newArray(int size) {
		return newArray2(size);
	}
	
}
