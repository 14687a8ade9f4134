/*
 * Drives ad-unit initialization as a chain of AsyncTasks. start checks connectivity and AdMob
 * presence, then AdIdFetchTask stores the advertising ID and opt flag. sendInitRequest posts
 * device and app details to the INIT endpoint through InitRequestTask. On success, InitRequestTask
 * calls buildAppList and sendAppList, which report to the DETECT endpoint which returned URL
 * schemes match installed packages. Resource IDs for preference keys and log messages are looked
 * up once into static fields shared by all instances. requestCancel only sets a flag that the
 * fetch and init tasks read in onPreExecute, so a task already past that point keeps running.
 */
package ad.control.view;

import android.content.Context;
import android.os.AsyncTask;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import ad.control.DelayedMessenger;
import d.a.a.a.error.AdRuntimeException;
import d.a.a.a.g.init.InitParams;
import d.a.a.a.g.init.InitResponse;
import d.a.a.a.g.urllist.UrlListParams;
import ads.panel.AdEnvironment;
import ads.util.DeviceInfo;
import ads.util.NetworkUtil;
import ads.util.PolyLogger;
import ads.util.PreferenceStore;
import app.ad.enums.InstallState;
import app.ad.status.AdStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class AdInitializer extends DelayedMessenger {

    /**
     * Package-private so the task classes can read the context and ad unit ID for their events and
     * preference access.
     */
    Context context;
    String adUnitId;

    private static int startDetectMsg;
    private static int startInitMsg;
    static int finishInitMsg;
    static int finishDetectMsg;
    /**
     * Resource IDs resolved by name; getIdentifier returns 0 for a name that does not exist.
     */
    static int idfaPrefKey;
    static int optFlgPrefKey;
    /**
     * Set by requestCancel and never cleared here, so once set every later fetch or init task
     * cancels itself at start.
     */
    boolean cancelRequested;
    private static int playServiceRequiredMsg;

    public AdInitializer(Context context, String adUnitId, MessageCallback callback) {
        super(callback);
        this.context = context;
        this.adUnitId = adUnitId;
        this.cancelRequested = false;
        // idfaPrefKey acts as the "already resolved" marker for all seven IDs; if "pref_key_idfa"
        // is missing it stays 0 and the lookups repeat on every construction.
        if (idfaPrefKey == 0) {
            idfaPrefKey = this.context.getResources().getIdentifier("pref_key_idfa", "string", this.context.getPackageName());
            optFlgPrefKey = this.context.getResources().getIdentifier("pref_key_opt_flg", "string", this.context.getPackageName());
            finishDetectMsg = this.context.getResources().getIdentifier("finish_detect_process", "string", this.context.getPackageName());
            startInitMsg = this.context.getResources().getIdentifier("start_init_process", "string", this.context.getPackageName());
            startDetectMsg = this.context.getResources().getIdentifier("start_detect_process", "string", this.context.getPackageName());
            finishInitMsg = this.context.getResources().getIdentifier("finish_init_process", "string", this.context.getPackageName());
            playServiceRequiredMsg = this.context.getResources().getIdentifier("required_google_play_service_ad", "string", this.context.getPackageName());
        }
    }

    /**
     * Produces one entry per URL scheme from the init response: the scheme goes in the message and
     * the install state's value goes in the code. For example, schemes ["a", "b"] with only "a"
     * installed yield two entries, the first INSTALLED and the second NOT_INSTALL.
     */
    List<AdStatusInfo> buildAppList(InitResponse result) {
        PolyLogger.logDebugResource(context, startDetectMsg);

        List<String> schemes = result.getUrlSchemes();
        List<String> packages = DeviceInfo.getInstalledPackages(context);

        List<AdStatusInfo> entries = new ArrayList<AdStatusInfo>();
        // A null or empty scheme list returns an empty list, but only after the installed-package
        // list has already been fetched.
        if (result.getUrlSchemes() == null || result.getUrlSchemes().size() == 0) {
            return entries;
        }

        InstallState state;
        int installedState;
        for (String urlScheme : schemes) {
            AdStatusInfo item = new AdStatusInfo();
            item.setMessage(urlScheme);
            // Exact string equality against installed package names, so a scheme only counts as
            // installed when it is spelled exactly like a package name.
            if (packages.contains(urlScheme)) {
                state = InstallState.INSTALLED;
            } else {
                state = InstallState.NOT_INSTALL;
            }
            installedState = state.getValue();
            item.setCode(installedState);
            entries.add(item);
        }
        return entries;
    }

    /**
     * Sends even an empty list; without a network connection it returns silently, with no failure
     * event, unlike sendInitRequest.
     */
    void sendAppList(List<AdStatusInfo> appList) {
        UrlListParams.UrlListParamsBuilder builder = new UrlListParams.UrlListParamsBuilder();
        String prefIdfa = PreferenceStore.getStringPref(context, idfaPrefKey);
        builder.setIdfa(prefIdfa);
        builder.setUrlEntries(appList);
        UrlListParams params = builder.build();
        if (!NetworkUtil.isNetworkConnected(context)) {
            return;
        }
        DetectRequestTask task = new DetectRequestTask(this);
        // DetectRequestTask only reads the first array element; the two null slots are never used.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlListParams[]{params, null, null});
    }

    /**
     * No network means an immediate FAILURE_INIT_REQUEST event. Missing AdMob throws
     * AdRuntimeException with a localized message, which reaches the caller of start.
     */
    private void checkPlayServicesAndFetchId() {
        if (!NetworkUtil.isNetworkConnected(context)) {
            AdEventDispatcher.sendEvent(context, EventType.FAILURE_INIT_REQUEST, adUnitId);
            return;
        }
        if (!AdEnvironment.isAdMobPresent()) {
            throw new AdRuntimeException(context.getString(playServiceRequiredMsg));
        }
        AdIdFetchTask fetchTask = new AdIdFetchTask(this);
        // Uses the default executor, while the init and detect requests below run on
        // THREAD_POOL_EXECUTOR.
        fetchTask.execute();
    }

    /**
     * Called from AdIdFetchTask after the ID is stored; the parameters are built before the
     * connectivity check, so the work is discarded when offline.
     */
    final void sendInitRequest() {
        PolyLogger.logDebugResource(context, startInitMsg);
        InitParams.InitParamsBuilder builder = new InitParams.InitParamsBuilder();
        String prefIdfa = PreferenceStore.getStringPref(context, idfaPrefKey);
        builder.setIdfa(prefIdfa);
        builder.setSdkv(DeviceInfo.getLibraryVersion());
        builder.setOsv(DeviceInfo.getOsVersion());
        builder.setUntId(adUnitId);
        builder.setDisplay(DeviceInfo.getScreenSize(context));
        builder.setDevice(DeviceInfo.getDeviceInfo());
        builder.setApp(DeviceInfo.getAppInfo(context));
        builder.setCar(DeviceInfo.getNetworkOperatorName(context));
        InitParams requestFields = builder.build();
        if (!NetworkUtil.isNetworkConnected(context)) {
            AdEventDispatcher.sendEvent(context, EventType.FAILURE_INIT_REQUEST, adUnitId);
            return;
        }
        InitRequestTask task = new InitRequestTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new InitParams[]{requestFields, null, null});
    }

    /**
     * Entry point of the chain; it may throw as described in checkPlayServicesAndFetchId.
     */
    public void start() {
        checkPlayServicesAndFetchId();
    }

    public void requestCancel() {
        cancelRequested = true;
    }
}
