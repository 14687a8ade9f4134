/*
 * Identifies the ad networks by numeric ID and gives each a display name; it converts single IDs
 * or lists of IDs to constants.
 */
package app.ad.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告ネットワーク
 */
public enum AdNetwork {

    POLYMORPHICADS(1), AD_COLONY(2), APP_LOVIN(3), UNITY_ADS(4), APP_CM(5), APP_VADOR(6), VUNGLE(7), V_AD(8);
    private int id;

    AdNetwork(int id) {
        this.id = id;
    }

    /**
     * Unknown IDs, such as 0 or 9, return null.
     */
    public static AdNetwork fromId(int id) {
        switch (id) {
            case 1:
                return POLYMORPHICADS;
            case 2:
                return AD_COLONY;
            case 3:
                return APP_LOVIN;
            case 4:
                return UNITY_ADS;
            case 5:
                return APP_CM;
            case 6:
                return APP_VADOR;
            case 7:
                return VUNGLE;
            case 8:
                return V_AD;
            default:
                return null;
        }
    }

    /**
     * A null or empty list returns null rather than an empty list. Unknown IDs become null
     * elements in the result, so [1, 9] gives [POLYMORPHICADS, null]; a null element in ids throws
     * NullPointerException when it is unboxed.
     */
    public static List<AdNetwork> fromIds(List<Integer> ids) {
        if (ids == null || ids.size() < 1)
            return null;
        List<AdNetwork> networks = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            networks.add(fromId(ids.get(i)));
        }
        return networks;
    }

    /**
     * Every constant has a case, so the empty-string default is reached only if a constant is
     * added without a name.
     */
    public String getName() {
        switch (this) {
            case AD_COLONY:
                return "AdColony";
            case APP_CM:
                return "AppCM";
            case APP_LOVIN:
                return "AppLovin";
            case APP_VADOR:
                return "AppVador";
            case POLYMORPHICADS:
                return "Poly";
            case UNITY_ADS:
                return "UnityAds";
            case V_AD:
                return "V-AD";
            case VUNGLE:
                return "Vungle";
            default:
                return "";
        }
    }

}
