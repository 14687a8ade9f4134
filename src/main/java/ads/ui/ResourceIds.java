package ads.ui;

import com.fenmero.app.R;

/**
 * dimen resource ids of the picture-in-picture view; read the sizes through Resources.getDimension.
 */
public final class ResourceIds {

    /**
     * Both fields hold ids, not sizes; getDimension returns the sizes already scaled to pixels.
     */
    public static final int pinp_view_width = R.dimen.pinp_view_width;
    public static final int pinp_view_height = R.dimen.pinp_view_height;
}
