/*
 * Shows or hides the info icon inside a view according to the ad's priority. The icon is hidden
 * when the priority equals StorageType.OTHER's value and shown otherwise, always with alpha 0.7. A
 * null view, a missing icon or null ad info leave everything unchanged.
 */
package ads.panel;

import android.content.Context;
import android.view.View;

import app.ad.popup.AdPopupInfo;
import app.ad.enums.StorageType;

// 広告のinfoアイコンの表示を切り替えるヘルパー
public class InfoIconHelper {
    // info_icon_viewの表示をON/OFFする
    public static void updateInfoIcon(View view, AdPopupInfo adPopupInfo) {
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        int infoIconViewId = context.getResources().getIdentifier("info_icon_view", "id", context.getPackageName());

        View infoIcon = view.findViewById(infoIconViewId);

        if (infoIcon == null) {
            return;
        }

        if (adPopupInfo == null) {
            return;
        }

        // Example: if getPriority returns OTHER's value, the icon becomes GONE; any other priority
        // makes it VISIBLE.
        infoIcon.setVisibility(adPopupInfo.getPriority() == StorageType.OTHER.getValue() ? View.GONE : View.VISIBLE);
        // Alpha is set even when the icon is GONE, so it shows translucent if it is made visible
        // later.
        infoIcon.setAlpha((float) 0.7);
    }
}
