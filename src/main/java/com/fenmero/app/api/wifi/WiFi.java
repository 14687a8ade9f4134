/*
 * Exposes Wi-Fi control and query operations as named handlers, which the constructor registers
 * with the base class, some of them with the coarse and fine location permissions attached. Each
 * handler gets a callback id and a JSON argument object and reads state through the one
 * WifiManager held in a field. It answers by sending either a result or an upper-case error code
 * such as DISCONNECT, PERMISSION_DENIED or UNKNOWN_ERROR for that callback id. The handlers that
 * add, list, check or switch saved networks, and the one that turns Wi-Fi off, refuse on API level
 * Q and later. Only connect keeps working after it returns: a background thread does the scanning,
 * enabling and waiting, and that thread sends the final event.
 */
package com.fenmero.app.api.wifi;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.StringUtility;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds no state of its own beyond wifiManager; every handler shown returns true, whether it sent
 * a result or an error code.
 */
public final class WiFi extends ApiBase {
    /**
     * Tag for the Log.e calls in getCurrentSSID and getCurrentBSSID, built from a fixed prefix
     * plus the simple class name, giving Fenmero_WiFi.
     */
    private static final String logTag = "Fenmero_" + WiFi.class.getSimpleName();
    private final WifiManager wifiManager;

    public WiFi(Context context) {
        super(context);

        // The same two location permissions go to the handlers that read scan results, the current
        // SSID or BSSID, or add a network, because the platform puts those reads behind location
        // access; status, on, off, configured networks, hadConnected and the address lookups are
        // registered without them.
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        registerMethodWithArgNames("getCurrentSSID", this::getCurrentSSID, permissions);
        registerMethodWithArgNames("getCurrentBSSID", this::getCurrentBSSID, permissions);
        registerMethod("getStatus", this::getStatus);
        registerMethod("on", this::on);
        registerMethod("off", this::off);
        registerMethodWithArgNames("getSSIDList", this::getSSIDList, permissions);
        registerMethodWithArgNames("connect", this::connect, permissions);
        registerMethodWithArgNames("getAccessPointList", this::getAccessPointList, permissions);
        registerMethod("getConfiguredNetworks", this::getConfiguredNetworks);
        registerMethod("hadConnected", this::hadConnected);
        registerMethod("getCurrentIPv4Address", this::getCurrentIPv4Address);
        registerMethod("getCurrentIPv6Address", this::getCurrentIPv6Address);

        // The manager comes from the application context, not the given context, so it is not tied
        // to the lifetime of that context; the null checks in getCurrentSSID and getCurrentBSSID
        // guard this result.
        wifiManager = (WifiManager)context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds a network configuration built from the ssid, password and security args, then may
     * switch to it. A negative id from addNetwork replies ILLEGAL_PARAMETER. If allowConnect is
     * false the ssid is sent straight back. If it is true, a thread finishes the work and sends
     * either the ssid or CONNECT_FAILED.
     */
    private boolean connect(final String callbackId, final JSONObject args) {
        // This check runs before any WifiManager call, so on API level Q and later nothing is
        // added and the reply is NOT_SUPPORTED_IN_ANDROID10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendEvent(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }

        try {
            // Any state other than enabled, including enabling or disabling, replies DISCONNECT
            // and adds no network.
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sendEvent(callbackId, "DISCONNECT");
                return true;
            }

            // Each argument is read in its own try, so a missing or wrongly typed key leaves only
            // that value at its default. For example, args holding only ssid give an empty
            // password, empty security (the open-network branch) and allowConnect true.
            String ssid = "";
            try {
                ssid = args.getString("ssid");
            } catch (Exception ex) {
            }

            String password = "";
            try {
                password = args.getString("password");
            } catch (Exception ex) {
            }

            String security = "";
            try {
                security = args.getString("security");
            } catch (Exception ex) {
            }

            boolean allowConnect = true;
            try {
                allowConnect = args.getBoolean("allowConnect");
            } catch (Exception ex) {
            }

            try {
                int id = -1;
                // Matching is exact and case-sensitive. Only WPA and WEP build a keyed
                // configuration; any other value, including the empty default and lower-case wpa,
                // falls to the open-network branch.
                switch (security) {
                    case "WPA": {
                        WifiConfiguration conf = new WifiConfiguration();
                        // WifiConfiguration takes a plain-text SSID wrapped in double quotes, so
                        // MyNet is stored as "MyNet"; stripQuotes removes them again when SSIDs
                        // are read back.
                        conf.SSID = "\"" + ssid + "\"";
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        // A quoted pre-shared key marks it as an ASCII passphrase rather than a
                        // hex key.
                        conf.preSharedKey = "\"" + password + "\"";
                        // addNetwork returns the new network id, or -1 on failure; the id is
                        // checked once, after the switch, for all three branches.
                        id = wifiManager.addNetwork(conf);
                        wifiManager.saveConfiguration();
                        wifiManager.updateNetwork(conf);
                    }
                    break;
                    case "WEP": {
                        WifiConfiguration conf = new WifiConfiguration();
                        conf.SSID = "\"" + ssid + "\"";
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        // The key is placed in slot 0, and wepTxKeyIndex 0 selects that slot for
                        // sending.
                        conf.wepKeys[0] = "\"" + password + "\"";
                        conf.wepTxKeyIndex = 0;
                        id = wifiManager.addNetwork(conf);
                        wifiManager.saveConfiguration();
                        wifiManager.updateNetwork(conf);
                    }
                    break;
                    default: {
                        // open network without a key
                        WifiConfiguration conf = new WifiConfiguration();
                        conf.SSID = "\"" + ssid + "\"";
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        // With KeyMgmt.NONE and no authentication algorithms, the network is set
                        // up with no key at all.
                        conf.allowedAuthAlgorithms.clear();
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        id = wifiManager.addNetwork(conf);
                        wifiManager.saveConfiguration();
                        wifiManager.updateNetwork(conf);
                    }
                    break;
                }

                // Catches an addNetwork failure in any branch: an id of -1 replies
                // ILLEGAL_PARAMETER, and no thread is started.
                if (id < 0) {
                    sendEvent(callbackId, "ILLEGAL_PARAMETER");
                    return true;
                }

                String result = "" + id;

                if (allowConnect) {
                    // Copied into final locals so the anonymous thread can capture them.
                    final String targetSsid = ssid;
                    final int networkId = id;
                    // The work runs off the calling thread because it can sleep for about ten
                    // seconds. The method returns true before the outcome is known, and this
                    // thread sends the only event for the callback.
                    new Thread() {
                        @Override
                        public void run() {
                            // startScan only asks for a new scan and does not wait for it, so
                            // getScanResults reads whatever results are available at that moment.
                            wifiManager.startScan();

                            // The target is enabled only if its unquoted SSID is among those
                            // results; otherwise the thread goes straight to waiting.
                            for (ScanResult sr : wifiManager.getScanResults()) {
                                String ssid = stripQuotes(sr.SSID);
                                if (targetSsid.equals(ssid)) {
                                    if (networkId >= 0) {
                                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                                        // Every saved network is first enabled without disabling
                                        // the others; then enableNetwork with disableOthers true
                                        // makes the new id the one the platform tries to join.
                                        for (WifiConfiguration conf : list) {
                                            wifiManager.enableNetwork(conf.networkId, false);
                                        }
                                        wifiManager.enableNetwork(networkId, true);
                                    }
                                    break;
                                }
                            }

                            // wait up to 10 seconds for the connection to the target network
                            boolean connected = false;
                            // Polls once a second, up to ten times. Success means the connection's
                            // unquoted SSID equals the target; for example, a match on the third
                            // check ends the wait after about three seconds.
                            for (int i = 0; i < 10; i++) {
                                try {
                                    // An interrupted sleep is ignored, and that poll just happens
                                    // early.
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                                WifiInfo wi = wifiManager.getConnectionInfo();
                                int state = wifiManager.getWifiState();
                                if (wi != null) {
                                    String ssid = wi.getSSID();
                                    ssid = stripQuotes(ssid);
                                    if (targetSsid.equals(ssid)) {
                                        connected = true;
                                        break;
                                    }
                                }
                            }

                            // On success the reply is the requested SSID, not the network id; if
                            // no poll matched, the reply is CONNECT_FAILED.
                            if (connected) {
                                sendEventWithResult(callbackId, targetSsid);
                            } else {
                                sendEvent(callbackId, "CONNECT_FAILED");
                            }
                        }
                    }.start();
                } else {
                    // Without a connect attempt the reply is still the SSID as given, sent at
                    // once.
                    sendEventWithResult(callbackId, ssid);
                }
                return true;
            } catch (SecurityException e) {
                sendEvent(callbackId, "PERMISSION_DENIED");
                return true;
            } catch (Exception e) {
                sendEvent(callbackId, "UNKNOWN_ERROR");
                return true;
            }
        } catch (SecurityException e) {
            sendEvent(callbackId, "PERMISSION_DENIED");
        } catch (Exception e) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Replies with one map per scan result holding the unquoted ssid, bssid, frequency, level and
     * capabilities, read from the latest results without asking for a new scan. errorCode starts
     * as UNKNOWN_ERROR and changes only on a SecurityException.
     */
    private boolean getAccessPointList(final String callbackId, final JSONObject args) {
        String errorCode = "UNKNOWN_ERROR";
        try {
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sendEvent(callbackId, "DISCONNECT");
                return true;
            }

            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                List<ScanResult> srList = wifiManager.getScanResults();
                for (int i = 0; i < srList.size(); i++) {
                    ScanResult sr = srList.get(i);
                    Map<String, Object> ap = new HashMap<>();
                    ap.put("ssid", stripQuotes(sr.SSID));
                    ap.put("bssid", sr.BSSID);
                    ap.put("frequency", sr.frequency);
                    ap.put("level", sr.level);
                    ap.put("capabilities", sr.capabilities);
                    list.add(ap);
                }
            }

            sendEventWithResult(callbackId, list);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Lists saved networks as maps of unquoted ssid, status name and networkId, after the same
     * version and enabled-state checks used by connect. A null list from the platform gives an
     * empty list rather than an error.
     */
    private boolean getConfiguredNetworks(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendEvent(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }

        String errorCode = "UNKNOWN_ERROR";
        try {
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sendEvent(callbackId, "DISCONNECT");
                return true;
            }

            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (int i = 0, size = configuredNetworks.size(); i < size; ++i) {
                    WifiConfiguration conf = configuredNetworks.get(i);
                    Map<String, Object> ap = new HashMap<>();
                    ap.put("ssid", stripQuotes(conf.SSID));
                    String status = "";
                    // Any status other than CURRENT, DISABLED or ENABLED leaves an empty string in
                    // the map.
                    switch (conf.status) {
                        case WifiConfiguration.Status.CURRENT:
                            status = "CURRENT";
                            break;
                        case WifiConfiguration.Status.DISABLED:
                            status = "DISABLED";
                            break;
                        case WifiConfiguration.Status.ENABLED:
                            status = "ENABLED";
                            break;
                        default:
                            break;
                    }
                    ap.put("status", status);
                    ap.put("networkId", conf.networkId);
                    list.add(ap);
                }
            }

            sendEventWithResult(callbackId, list);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Replies with the BSSID from the current connection info, passed through
     * StringUtility.normalize. If Wi-Fi is off the reply is NOT_SUPPORTED, and a null manager
     * gives ILLEGAL_PARAMETER. Exceptions are logged under logTag before the error code is sent.
     */
    private boolean getCurrentBSSID(final String callbackId, final JSONObject args) {
        if (wifiManager == null) {
            sendEvent(callbackId, "ILLEGAL_PARAMETER");
            return true;
        }

        try {
            if (wifiManager.isWifiEnabled()) {
                String currentBssid = wifiManager.getConnectionInfo().getBSSID();
                sendEventWithResult(callbackId, StringUtility.normalize(currentBssid));
            } else {
                sendEvent(callbackId, "NOT_SUPPORTED");
            }
            return true;
        } catch (SecurityException e) {
            Log.e(logTag, e.toString());
            sendEvent(callbackId, "PERMISSION_DENIED");
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }

        return true;
    }

    /**
     * Gathers the IPv4 address text of every interface that is up and neither loopback nor
     * virtual, so interfaces other than Wi-Fi can appear too. An empty array is sent when none
     * match, and only a SocketException maps to UNKNOWN_ERROR.
     */
    private boolean getCurrentIPv4Address(final String callbackId, final JSONObject args) {
        try {
            ArrayList<String> addresses = new ArrayList<>();

            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address) {
                        addresses.add(((Inet4Address) addr).getHostAddress());
                    }
                }
            }

            // The list becomes a String array of the same length before sending; for example, two
            // addresses give a two-element array.
            String[] result = new String[addresses.size()];
            addresses.toArray(result);
            sendEventWithResult(callbackId, result);
        } catch (SocketException e) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }

        return true;
    }

    /**
     * Uses the same interface filter as the IPv4 handler, but keeps only IPv6 addresses whose text
     * ends in a wlan scope suffix, and sends them with that suffix removed.
     */
    private boolean getCurrentIPv6Address(final String callbackId, final JSONObject args) {
        try {
            ArrayList<String> addresses = new ArrayList<>();

            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet6Address) {
                        String address = ((Inet6Address) addr).getHostAddress();
                        // The whole string must be hex digits and colons followed by %wlan and
                        // digits. For fe80::1%wlan0, group 1 is fe80::1; an address with no scope
                        // suffix or another interface name is dropped.
                        Pattern pattern = Pattern.compile("([0-9A-Fa-f:]+)%wlan\\d+");
                        Matcher m = pattern.matcher(address);
                        if (m.matches()) {
                            addresses.add(m.group(1));
                        }
                    }
                }
            }

            String[] result = new String[addresses.size()];
            addresses.toArray(result);
            sendEventWithResult(callbackId, result);
        } catch (SocketException e) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }

        return true;
    }

    /**
     * Works like getCurrentBSSID but reads the SSID from the connection info, and applies
     * StringUtility.normalize to it rather than stripQuotes.
     */
    private boolean getCurrentSSID(final String callbackId, final JSONObject args) {
        if (wifiManager == null) {
            sendEvent(callbackId, "ILLEGAL_PARAMETER");
            return true;
        }

        try {
            if (wifiManager.isWifiEnabled()) {
                String currentSsid = wifiManager.getConnectionInfo().getSSID();
                sendEventWithResult(callbackId, StringUtility.normalize(currentSsid));
            } else {
                sendEvent(callbackId, "NOT_SUPPORTED");
            }
            return true;
        } catch (SecurityException e) {
            Log.e(logTag, e.toString());
            sendEvent(callbackId, "PERMISSION_DENIED");
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }

        return true;
    }

    /**
     * Removes at most one leading and one trailing double quote, checked one after the other:
     * "Home" becomes Home, and a lone " becomes an empty string after the first step. The argument
     * must not be null, because startsWith is called on it directly.
     */
    private String stripQuotes(String ssid) {
        if (ssid.startsWith("\"")) {
            ssid = ssid.substring(1, ssid.length());
        }
        if (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Replies with an array of unquoted SSIDs, one per scan result in result order. No duplicates
     * are removed, so a network seen from several access points appears more than once.
     */
    private boolean getSSIDList(final String callbackId, final JSONObject args) {
        String errorCode = "UNKNOWN_ERROR";

        try {
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sendEvent(callbackId, "DISCONNECT");
                return true;
            }

            List<ScanResult> srList = wifiManager.getScanResults();
            String[] ssidlist = new String[srList.size()];
            for (int i = 0; i < srList.size(); i++) {
                ssidlist[i] = stripQuotes(srList.get(i).SSID);
            }
            sendEventWithResult(callbackId, ssidlist);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Reports only whether Wi-Fi is enabled: WIFI_ON when isWifiEnabled is true, otherwise
     * WIFI_OFF, which also covers the enabling and disabling states.
     */
    private boolean getStatus(final String callbackId, final JSONObject args) {
        String errorCode = "UNKNOWN_ERROR";
        try {
            boolean status = wifiManager.isWifiEnabled();
            sendEventWithResult(callbackId, status ? "WIFI_ON" : "WIFI_OFF");
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Replies true if any saved network's unquoted SSID equals the trimmed ssid argument. A
     * missing ssid leaves it null, so the reply is false rather than an error. The loop checks
     * every entry after a match, which does not change the result.
     */
    private boolean hadConnected(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendEvent(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }

        String ssid = null;
        try {
            // Only the argument is trimmed; saved SSIDs only have their quotes removed, so a saved
            // name with surrounding spaces will not match.
            ssid = args.getString("ssid").trim();
        } catch (Exception ex) {
        }

        String errorCode = "UNKNOWN_ERROR";

        try {
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sendEvent(callbackId, "DISCONNECT");
                return true;
            }

            boolean hadConnected = false;

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (int i = 0, size = configuredNetworks.size(); i < size; ++i) {
                    String configuredSsid = stripQuotes(configuredNetworks.get(i).SSID);
                    if (ssid != null && ssid.equals(configuredSsid)) {
                        hadConnected = true;
                    }
                }
            }

            sendEventWithResult(callbackId, hadConnected);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Asks the platform to turn Wi-Fi off and acknowledges through reply, with no result value;
     * the state may still be changing when the reply goes out.
     */
    private boolean off(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sendEvent(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }

        String errorCode = "UNKNOWN_ERROR";
        try {
            wifiManager.setWifiEnabled(false);
            reply(callbackId);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    /**
     * Mirrors off but enables Wi-Fi; here the version check sits inside the try, which gives the
     * same replies because that check throws nothing.
     */
    private boolean on(final String callbackId, final JSONObject args) {
        String errorCode = "UNKNOWN_ERROR";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sendEvent(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
                return true;
            }
            wifiManager.setWifiEnabled(true);
            reply(callbackId);
            return true;
        } catch (SecurityException e) {
            errorCode = "PERMISSION_DENIED";
        } catch (Exception e) {
        }
        sendEvent(callbackId, errorCode);
        return true;
    }

    private static final class Status {
    }
}
