/*
 * Sorts the current connection into a type code and checks connectivity. getNetworkType returns
 * the WIFI code when the active network is Wi-Fi, and otherwise sorts the telephony network type
 * into 2G, 3G, 4G or unknown. isNetworkConnected reports whether an active network is connected
 * and logs the unable_connection string resource when it is not.
 */
package ads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.ad.enums.NetworkType;

public class NetworkUtil {

    public static int getNetworkType(Context context) {
        NetworkType type;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the code falls through to the telephony check, so the result then
        // depends on the radio type reported, and is UNKNOWN for any type not listed.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetworkType.WIFI;
        } else {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (manager.getNetworkType()) {
                // 2G type
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    type = NetworkType.TWO_G;
                    break;

                // 3G type
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    type = NetworkType.THREE_G;
                    break;

                // 4G type
                case TelephonyManager.NETWORK_TYPE_LTE:
                    type = NetworkType.FOUR_G;
                    break;

                // Any type not listed, such as NETWORK_TYPE_UNKNOWN, maps to UNKNOWN.
                default:
                    type = NetworkType.UNKNOWN;
            }
        }

        return type.getCode();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityService = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected only when an active network exists and reports isConnected.
        boolean isConnect =
                connectivityService.getActiveNetworkInfo() != null &&
                        connectivityService.getActiveNetworkInfo().isConnected();

        if (!isConnect) {
            int unableConnection =
                    context.getResources().getIdentifier("unable_connection", "string",
                            context.getPackageName());
            PolyLogger.logErrorResource(context, unableConnection);
        }

        return isConnect;
    }

}
