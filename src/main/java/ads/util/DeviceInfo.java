/*
 * Static helpers that read facts about the device, the app and the network: location, first IPv4
 * address, installed packages, screen size, SDK level, build fields, carrier name, app version and
 * orientation, some of them packed into ad model objects. Location is kept in preferences through
 * PreferenceStore, so cached reads return the last stored value.
 */
package ads.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import app.ad.creative.AdCreative;
import app.ad.creative.AdLinks;
import app.ad.creative.AdSize;
import app.ad.enums.Orientation;
import app.ad.popup.GeoLocation;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

    /**
     * Starts from the stored latitude and longitude, "0" by default. It returns them unchanged
     * when isCached is true, the Android ID is missing or there is no location service. Otherwise
     * it overwrites both the result and the stored values with the last known network fix, or with
     * "0" when there is none.
     */
    public static GeoLocation getLocation(Context context, Boolean isCached) {
        GeoLocation geoLocation = new GeoLocation();

        int latitudePref =
                context.getResources().getIdentifier("pref_key_geo_latitude", "string", context.getPackageName());
        int longitudePref =
                context.getResources().getIdentifier("pref_key_geo_longitude", "string", context.getPackageName());

        String latitude = PreferenceStore.getStringPrefOrDefault(context, latitudePref, "0");
        String longitude = PreferenceStore.getStringPrefOrDefault(context, longitudePref, "0");

        geoLocation.setLatitude(latitude);
        geoLocation.setLongitude(longitude);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // the cached location is used or there is no android id: return the stored value
            if (isCached
                    || isAndroidIdMissing(context)) {
                return geoLocation;
            }

            // no location service available: return the stored value
            if (locationManager == null) {
                int unknownError =
                        context.getResources().getIdentifier("unknown_error", "string", context.getPackageName());
                PolyLogger.logErrorResource(context, unknownError);

                return geoLocation;
            }

            // Asks for updates every 5 minutes (300000 ms) or every 1000 m, and registers a new
            // listener on each call that gets this far.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5 * 60000, 1000,
                    new LocationUpdateListener(locationManager));

            Location locationInfo = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationInfo == null) {
                geoLocation.setLatitude("0");
                geoLocation.setLongitude("0");

                PreferenceStore.putStringPref(context, latitudePref, "0");
                PreferenceStore.putStringPref(context, longitudePref, "0");

            } else {
                geoLocation.setLatitude(String.valueOf(locationInfo.getLatitude()));
                geoLocation.setLongitude(String.valueOf(locationInfo.getLongitude()));

                PreferenceStore
                        .putStringPref(context, latitudePref, String.valueOf(locationInfo.getLatitude()));
                PreferenceStore
                        .putStringPref(context, longitudePref, String.valueOf(locationInfo.getLongitude()));
            }
        } catch (SecurityException ex) {
            // Without location permission the result drops to "0", but the stored values are kept.
            geoLocation.setLatitude("0");
            geoLocation.setLongitude("0");
        }

        return geoLocation;
    }

    public static String getLocalIpAddress() throws SocketException {
        // Walks the interfaces in the order they are listed and returns the first IPv4 address
        // that is not loopback; IPv6 addresses are skipped, and "" is returned when none is found.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (!addr.isLoopbackAddress()) {
                    if (addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        }
        return "";
    }

    public static List<String> getInstalledPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // The flags are OR-ed into one mask, and only the package names are kept from the result.
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA
                | PackageManager.GET_SHARED_LIBRARY_FILES
                | PackageManager.GET_UNINSTALLED_PACKAGES);

        List<String> installedPackages = new ArrayList<>();
        for (ApplicationInfo applicationInfo : list) {
            installedPackages.add(applicationInfo.packageName);
        }

        return installedPackages;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getApplicationInfo throwing NameNotFoundException is the sign that the package is
            // not installed.
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String getLibraryVersion() {
        return "1.6.0";
    }

    public static boolean isAndroidIdMissing(Context context) {
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only a null ID counts as missing.
        return androidId == null;
    }

    public static AdSize getScreenSize(Context context) {
        AdSize size = new AdSize();

        // The context must be an Activity, or the cast throws ClassCastException.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        size.setWidth(screenSize.x);
        size.setHeight(screenSize.y);

        return size;
    }

    public static String getOsVersion() {
        String sdkVersion;
        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        return "" + sdkVersion;
    }

    public static AdCreative getDeviceInfo() {
        AdCreative deviceInfo = new AdCreative();

        // Puts device facts into AdCreative fields: manufacturer as headline, model as body,
        // product as image URL, and the default locale's display language as CTA text.
        deviceInfo.setHeadline(Build.MANUFACTURER);
        deviceInfo.setBody(Build.MODEL);
        deviceInfo.setImageUrl(Build.PRODUCT);
        deviceInfo.setCtaText(Locale.getDefault().getDisplayLanguage());
        return deviceInfo;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    public static AdLinks getAppInfo(Context context) {
        AdLinks appInfo = new AdLinks();

        // The app version name goes into the tracking URL field and the package name into the
        // landing URL field.
        appInfo.setTrackingUrl(getAppVersionName(context));
        appInfo.setLandingUrl(context.getPackageName());

        return appInfo;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the error is logged and the empty initial value is returned.
            PolyLogger.logError(context, e.getMessage());
        }

        return versionName;
    }

    public static Orientation getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including undefined, maps to VERTICAL.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.HORIZONTAL;
        } else {
            return Orientation.VERTICAL;
        }
    }
}
