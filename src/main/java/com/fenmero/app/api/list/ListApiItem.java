/*
 * Immutable description of one list row that can cross activity boundaries as a Parcelable. The
 * type field is a bit set of the LIST_API_ITEM_TYPE constants and names which parts of the row to
 * show. writeToParcel stores the fields in a Bundle under fixed keys, and the private Parcel
 * constructor, used by CREATOR, reads them back from it.
 */
package com.fenmero.app.api.list;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ListApiItem implements Parcelable {
    /**
     * Each constant is a separate bit so they can be combined, e.g. title plus picture is 1 | 8 =
     * 9.
     */
    public static final int LIST_API_ITEM_TYPE_TITLE = 1;
    public static final int LIST_API_ITEM_TYPE_SUB_TITLE = 2;
    public static final int LIST_API_ITEM_TYPE_VALUE = 4;
    public static final int LIST_API_ITEM_TYPE_PICTURE = 8;


    /**
     * Position of the row in the list sent by the page, and the value reported back when the row
     * is chosen.
     */
    public final int index;
    public final int type;
    public final String title;
    public final String subTitle;
    public final String valueTitle;
    public final Uri pictureUri;
    public final int pictureWidth;
    public final int pictureHeight;


    public ListApiItem(int index, int type, String title, String subTitle, String valueTitle, Uri pictureUri, int pictureWidth, int pictureHeight) {
        this.index = index;
        this.type = type;
        this.title = title;
        this.subTitle = subTitle;
        this.valueTitle = valueTitle;
        this.pictureUri = pictureUri;
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
    }


    private ListApiItem(Parcel in) {
        // Keys that writeToParcel left out, for null strings or a null Uri, read back as null, so
        // null fields survive the round trip.
        final Bundle bundle = in.readBundle(ListApiItem.class.getClassLoader());
        this.index = bundle.getInt("INDEX");
        this.type = bundle.getInt("TYPE", 0);
        this.title = bundle.getString("TITLE", null);
        this.subTitle = bundle.getString("SUB_TITLE", null);
        this.valueTitle = bundle.getString("VALUE_TITLE", null);
        this.pictureUri = bundle.getParcelable("PICTURE_URI");
        this.pictureWidth = bundle.getInt("PICTURE_WIDTH", 0);
        this.pictureHeight = bundle.getInt("PICTURE_HEIGHT", 0);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Null text and Uri fields are omitted while the ints are always written, so the reader's
        // defaults apply only to the omitted keys.
        final Bundle bundle = new Bundle();
        bundle.putInt("INDEX", this.index);
        bundle.putInt("TYPE", this.type);
        if (null != this.title) {
            bundle.putString("TITLE", this.title);
        }
        if (null != this.subTitle) {
            bundle.putString("SUB_TITLE", this.subTitle);
        }
        if (null != this.valueTitle) {
            bundle.putString("VALUE_TITLE", this.valueTitle);
        }
        if (null != this.pictureUri) {
            bundle.putParcelable("PICTURE_URI", this.pictureUri);
        }
        bundle.putInt("PICTURE_WIDTH", this.pictureWidth);
        bundle.putInt("PICTURE_HEIGHT", this.pictureHeight);
        p.writeBundle(bundle);
    }


    public static final Parcelable.Creator<ListApiItem> CREATOR = new Parcelable.Creator<ListApiItem>() {
        public ListApiItem createFromParcel(Parcel in) {
            return new ListApiItem(in);
        }
        public ListApiItem[] newArray(int size) {
            return new ListApiItem[size];
        }
    };

}
