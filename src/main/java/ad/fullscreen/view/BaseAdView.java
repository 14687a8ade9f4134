/*
 * Abstract layout base for the ad format views, holding the host fragment, the lists a response
 * fills and a paused flag. Subclasses supply the view id, child views, unit id and format, and how
 * to show ads or an empty state. requestAds gathers device and preference values into a request
 * and runs AdRequestTask, which fills recommendedAds and adList and calls the callback. showAds
 * later picks cached or empty content and reports rendering. The fragment lifecycle hooks do
 * nothing unless a subclass overrides them.
 */
package ad.fullscreen.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import ad.control.AdEventDispatcher;
import ad.control.DelayedMessenger;
import app.ad.enums.AdFormat;
import app.ad.enums.AdNetwork;
import app.ad.creative.AdSettings;
import app.ad.popup.AdPopupInfo;
import ad.request.AdRequest;
import ads.util.DeviceInfo;
import ads.util.NetworkUtil;
import ads.util.PolyLogger;
import ads.util.PreferenceStore;

public abstract class BaseAdView extends RelativeLayout implements DelayedMessenger.MessageCallback
{

  private AdFragment fragment;
  /**
   * Set by AdFragment after construction; showAds and AdRequestTask call it without a null check,
   * so it must be set before either runs.
   */
  AdViewCallback callback;
  /**
   * Replaced with the parsed ads by AdRequestTask on a successful response.
   */
  List<AdPopupInfo> recommendedAds = new ArrayList();
  private List<AdSettings> cardAds = new ArrayList();
  /**
   * Refilled with network ids by each response that has any.
   */
  List<AdNetwork> adList = new ArrayList();
  /**
   * Set by pause and cleared by resume; a request task started while it is true cancels itself.
   */
  boolean paused;

  /**
   * Static preference key ids, resolved by the first instance built.
   */
  private static int idfaPrefKeyResId;
  private static int optOutPrefKeyResId;


  /**
   * setupViews runs inside this constructor, before any subclass field initializers, and
   * getActivity needs the fragment root already tagged with the activity.
   */
  public BaseAdView(Context context, AdFragment fragment)
  {
    super(context, null);

    this.fragment = fragment;
    this.paused = false;
    this.setId(this.getViewId());
    this.setupViews();

    if (this.idfaPrefKeyResId == 0)
    {
      this.idfaPrefKeyResId = this.getResources().getIdentifier("pref_key_idfa", "string", this.getActivity().getPackageName());
      this.optOutPrefKeyResId = this.getResources().getIdentifier("pref_key_opt_flg", "string", this.getActivity().getPackageName());
    }
  }

  public abstract int getViewId();

  abstract void setupViews();

  public void onFragmentStopped(AdFragment fragment)
  {
  }

  public void onRetry()
  {
  }

  public abstract void setAds(List<AdPopupInfo> ads);

  public void onFragmentDestroyed(AdFragment fragment)
  {
  }

  public abstract AdFormat getAdUnitType();

  public abstract String getAdUnitId();

  protected void setLoading(boolean enabled)
  {
  }

  public void onFragmentResumed(AdFragment fragment)
  {
  }

  public void onFragmentPaused(AdFragment fragment)
  {
  }


  // =============== Public interfaces ===============

  public static interface AdViewCallback
  {
    public abstract void onAdLoaded();

    public abstract void onAdRendered();
  }


  // =============== BaseAdView APIs ===============

  public Activity getActivity()
  {
    // Reads the activity that AdFragment.onActivityCreated stores as the tag of the fragment's
    // root view.
    return (Activity) this.fragment.getView().getTag();
  }


  public Fragment getFsAdView()
  {
    return this.fragment;
  }

  public View getFsAdViewLayout()
  {
    return fragment.getView();
  }

  public void pause()
  {
    this.paused = true;
  }

  public void setCallback(AdViewCallback callback)
  {
    this.callback = callback;
  }

  public void resume()
  {
    this.paused = false;
  }

  protected void onAdsLoaded(List<AdNetwork> adList, boolean enabled)
  {
  }

  public void onCardsLoaded(List<AdSettings> adList)
  {
  }

  /**
   * Cached ads are shown whenever network ids exist, even offline, while recommended ads alone
   * need a connection. For example, two network ids with no connection give showCachedAds, and no
   * ids plus three ads with no connection give showEmptyState. The rendered callback fires either
   * way.
   */
  protected void showAds()
  {
    if (this.adList != null && this.adList.size() > 0)
    {
      this.showCachedAds();
    }
    else if (this.recommendedAds != null && this.recommendedAds.size() > 0 && NetworkUtil.isNetworkConnected(this.getContext()))
    {
      this.showCachedAds();
    }
    else
    {
      this.showEmptyState();
    }

    this.callback.onAdRendered();
  }

  abstract void showCachedAds();

  abstract void showEmptyState();

  /**
   * Both failures send the same event and skip the callback, so adLoaded stays false in the
   * fragment and a later load message can try again. The task runs on the shared thread pool and
   * reads only the first array element.
   */
  public void requestAds()
  {
    Context context = this.getContext();
    AdRequest.AdRequestBuilder builder = this.getAdRequestBuilder();
    AdRequest request = builder == null ? null : builder.build();

    if (!NetworkUtil.isNetworkConnected(context))
    {
      AdEventDispatcher.EventType eventCode = AdEventDispatcher.EventType.FAILURE_SEND_AD_REQUEST;
      AdEventDispatcher.sendEvent(context, eventCode, this.getAdUnitId());
      return;
    }

    if (request == null)
    {
      AdEventDispatcher.EventType eventCode = AdEventDispatcher.EventType.FAILURE_SEND_AD_REQUEST;
      AdEventDispatcher.sendEvent(context, eventCode, this.getAdUnitId());
      return;
    }

    AdRequestTask task = new AdRequestTask(this, context);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AdRequest[] {request, null, null});
  }

  /**
   * A SocketException while collecting the values yields null, which requestAds reports as a
   * failed send.
   */
  protected AdRequest.AdRequestBuilder getAdRequestBuilder()
  {
    AdRequest.AdRequestBuilder adRequestBuilder = null;

    try
    {
      adRequestBuilder = new AdRequest.AdRequestBuilder();
      adRequestBuilder.setIdfa(PreferenceStore.getStringPref(this.getContext(), this.idfaPrefKeyResId));
      adRequestBuilder.setUntId(this.getAdUnitId());
      adRequestBuilder.setAdType(this.getAdUnitType());
      adRequestBuilder.setIp(DeviceInfo.getLocalIpAddress());
      adRequestBuilder.setGeo(DeviceInfo.getLocation(this.getContext(), Boolean.valueOf(false)));
      adRequestBuilder.setScreenOrientation(DeviceInfo.getOrientation(this.getContext()));
      adRequestBuilder.setLmt(PreferenceStore.getIntPref(this.getContext(), this.optOutPrefKeyResId));
      adRequestBuilder.setConnectionType(NetworkUtil.getNetworkType(this.getContext()));
      adRequestBuilder.setSdkVersion(DeviceInfo.getLibraryVersion());
    }
    catch (SocketException e)
    {
      PolyLogger.logError(this.getContext(), e.getMessage());
      adRequestBuilder = null;
    }

    return adRequestBuilder;
  }
}
