/*
 * Hosts one ad view inside a retained fragment and steers it with integer-coded messages.
 * AdFragmentBuilder packs the settings into the arguments Bundle. onCreate resolves shared
 * resource ids, onCreateView inflates the root, and onActivityCreated tags that root with the
 * activity and builds the view whose class is picked by the stored "ad_type" code. handleMessage
 * turns messages into flag changes and view calls. Codes 3000 to 3002 set the request flags or
 * deliver card lists, while 10000 to 10003 request, show and drive the view, gated by the
 * attached, requested, ready, adLoaded and adRendered flags. The view reports back through
 * onAdLoaded and onAdRendered.
 */
package ad.fullscreen.view;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ads.ui.AdManager;
import ad.control.AdEventReporter;
import ad.control.DelayedMessenger;
import ad.control.view.AdInitializer;
import ad.control.view.BannerController;
import ad.control.view.DoubleBannerController;
import ad.control.view.RectangleBannerHandler;
import ad.control.view.RectangleMovieHandler;
import ad.control.view.TwinPanelAd;
import app.ad.enums.AdFormat;
import app.ad.enums.AdLayout;
import app.ad.enums.InfeedImagePosition;

public class AdFragment extends Fragment implements DelayedMessenger.MessageCallback, BaseAdView.AdViewCallback
{

  /**
   * Set by onActivityCreated and onResume and never cleared here; while false, load and show
   * messages are deferred.
   */
  private boolean attached = false;
  /**
   * Static resource ids shared by every instance and resolved in the first onCreate; a zero id
   * means not resolved yet.
   */
  private static int retryDurationResId;
  private static int layoutResId;
  private AdFormat adUnitType;
  private BaseAdView adView;
  private AdInitializer retryRequester;
  private View rootView;
  /**
   * Delay used to post 3001 or 3002 again when it arrives before the ad view exists.
   */
  private static int retryDurationMillis;
  private AdEventReporter adPresenter;
  /**
   * True for interstitial, popup, slide-in, picture-in-picture movie and forced movie; such views
   * may be shown again after rendering, others only once.
   */
  private boolean hasFullscreenAd = false;
  /**
   * Set together with requested by message 3000 (ready) or 3001 (not ready); a load needs both.
   */
  private boolean ready = false;
  private boolean requested = false;
  /**
   * Set by the view's callbacks and cleared in onActivityCreated and onDestroy; adLoaded stops
   * further loads, and adRendered stops repeat shows of non-fullscreen views.
   */
  private boolean adLoaded = false;
  private boolean adRendered = false;

  /**
   * Starts the initializer for the ad unit, then builds the view, adds it under the inflated root
   * and registers this fragment for its load and render callbacks. The root must already exist, so
   * this runs from onActivityCreated after onCreateView.
   */
  private void initAdView(AdFormat adFormat, Bundle args)
  {
    this.retryRequester = new AdInitializer(this.getActivity(), args.getString("ad_unit_id"), this);
    this.retryRequester.start();

    this.adView = this.createAdView(adFormat, args);
    ((ViewGroup) this.rootView).addView(this.adView);
    this.adView.setCallback(this);
  }


  /**
   * Returns null when the format or Bundle is null, and also for any format without a case below.
   * Otherwise merges args into the fragment's own arguments and reads the shared settings once.
   * Interstitial and popup take interval as the X offset and skip count as the Y offset, while
   * slide-in takes them as slot index and position.
   */
  private BaseAdView createAdView(AdFormat adFormat, Bundle args)
  {
    if (adFormat == null || args == null)
    {
      return null;
    }

    this.getArguments().putAll(args);
    BaseAdView adView = null;

    String untId = this.getArguments().getString("ad_unit_id");
    int interval = this.getArguments().getInt("interval_time");
    int skipCnt = this.getArguments().getInt("skip_count");

    switch (adFormat)
    {
      case BANNER:
        adView = new BannerFsAd(this.getActivity(), this, untId);
        break;

      case INTERSTITIAL:
        AdController.InterstitialAdViewBuilder iBuilder = new AdController.InterstitialAdViewBuilder(this.getActivity(), this, untId);
        iBuilder.setOffsetX(interval);
        iBuilder.setOffsetY(skipCnt);

        this.hasFullscreenAd = true;
        adView = iBuilder.build();
        break;

      case INFEED:
        InfeedAdView.InfeedAdViewBuilder builder = new InfeedAdView.InfeedAdViewBuilder(this.getActivity(), this, untId);
        // Layout and alignment are rebuilt from their stored codes; width comes from the image
        // height value and height from the row height value, 90 and 120 by default.
        builder.setAdPosition(AdLayout.fromCode(this.getArguments().getInt("infeed_view_type")));
        builder.setAlignment(InfeedImagePosition.fromCode(this.getArguments().getInt("infeed_image_position")));
        builder.setWidth(this.getArguments().getInt("infeed_image_height"));
        builder.setHeight(this.getArguments().getInt("infeed_row_height"));
        adView = builder.build();
        break;

      case POPUP:
        PopupAdView.PopupAdViewBuilder popBuilder = new PopupAdView.PopupAdViewBuilder(this.getActivity(), this, untId);
        popBuilder.setOffsetX(interval);
        popBuilder.setOffsetY(skipCnt);

        this.hasFullscreenAd = true;
        adView = popBuilder.build();
        break;

      case SLIDE_IN:
        SlideInAdView.SlideInAdBuilder sliBuilder = new SlideInAdView.SlideInAdBuilder(this.getActivity(), this, untId);
        sliBuilder.setSlotIndex(interval);
        sliBuilder.setPosition(skipCnt);
        sliBuilder.setDisplayTime(this.getArguments().getInt("display_time"));

        this.hasFullscreenAd = true;
        adView = sliBuilder.build();
        break;

      case CAROUSEL:
        adView = new CarouselFsAd(this.getActivity(), this, untId);
        break;

      case PICTURE_IN_PICTURE_MOVIE:
        this.hasFullscreenAd = true;
        adView = new AdView(this.getActivity(), this, untId);
        break;

      case FORCE_MOVIE:
        this.hasFullscreenAd = true;
        adView = new ForceMovieFsAd(this.getActivity(), this, untId);
        break;

      case RECTANGLE_MOVIE:
        adView = new RectangleMovieView(this.getActivity(), this, untId);
        break;

      case TWIN_PANEL:
        adView = new TwinPanelAdView(this.getActivity(), this, untId);
        break;

      case DOUBLE_SIZE_BANNER:
        adView = new DoubleSizeBannerFsAd(this.getActivity(), this, untId);
        break;

      case RECTANGLE_BANNER:
        adView = new RectangleBannerView(this.getActivity(), this, untId);
        break;
    }

    return adView;
  }


  // =============== Public interfaces ===============

  public static class AdFragmentBuilder
  {

    /**
     * Defaults used when a setter is not called: interval and skip count 0, display time 6,
     * left-ad layout aligned to the middle, image height 90 and row height 120.
     */
    private String adUnitId;
    private AdFormat adUnitType;
    private int intervalTime = 0;
    private int skipCount = 0;
    private int displayTime = 6;
    private AdLayout infeedViewType = AdLayout.LEFT_AD;
    private InfeedImagePosition infeedImagePosition = InfeedImagePosition.ALIGN_MIDDLE;
    private int infeedImageHeight = 90;
    private int infeedRowHeight = 120;

    public AdFragmentBuilder(String adUnitId, AdFormat adUnitType)
    {
      this.adUnitId = adUnitId;
      this.adUnitType = adUnitType;
    }


    public AdFragmentBuilder setIntervalTime(int intervalTime)
    {
      this.intervalTime = intervalTime;
      return this;
    }

    public AdFragmentBuilder setSkipCount(int skipCount)
    {
      this.skipCount = skipCount;
      return this;
    }

    public AdFragmentBuilder setDisplayTime(int displayTime)
    {
      this.displayTime = displayTime;
      return this;
    }

    public AdFragmentBuilder setInfeedViewType(AdLayout infeedViewType)
    {
      this.infeedViewType = infeedViewType;
      return this;
    }

    public AdFragmentBuilder setInfeedImagePosition(InfeedImagePosition infeedImagePosition)
    {
      this.infeedImagePosition = infeedImagePosition;
      return this;
    }

    public AdFragmentBuilder setInfeedImageHeight(int infeedImageHeight)
    {
      this.infeedImageHeight = infeedImageHeight;
      return this;
    }

    public AdFragmentBuilder setInfeedRowHeight(int infeedRowHeight)
    {
      this.infeedRowHeight = infeedRowHeight;
      return this;
    }

    public AdFragment build()
    {
      AdFragment fsAdFragment = AdFragment.createFromBuilder(this);
      return fsAdFragment;
    }

  }

  /**
   * Stores every setting under a fixed key, with enums kept as their integer codes, so
   * onActivityCreated and createAdView can rebuild them from the arguments. The format and both
   * infeed enums must not be null, because getCode is called on each.
   */
  private static AdFragment createFromBuilder(AdFragment.AdFragmentBuilder builder)
  {
    AdFragment fsAdFragment = new AdFragment();

    Bundle args = new Bundle();
    args.putString("ad_unit_id", builder.adUnitId);
    args.putInt("ad_type", builder.adUnitType.getCode());
    args.putInt("interval_time", builder.intervalTime);
    args.putInt("skip_count", builder.skipCount);
    args.putInt("display_time", builder.displayTime);
    args.putInt("infeed_view_type", builder.infeedViewType.getCode());
    args.putInt("infeed_image_position", builder.infeedImagePosition.getCode());
    args.putInt("infeed_image_height", builder.infeedImageHeight);
    args.putInt("infeed_row_height", builder.infeedRowHeight);
    fsAdFragment.setArguments(args);

    return fsAdFragment;
  }

  public AdFormat getAdUnitType()
  {
    return this.adUnitType;
  }

  /**
   * Converts the manager's type id into a format code; this field is separate from the "ad_type"
   * argument that chooses the view class.
   */
  public void setAdUnitType(AdManager.AdType adUnitType)
  {
    this.adUnitType = AdFormat.fromCode(adUnitType.getId());
  }

  /**
   * Creates the event reporter lazily; show, resume and stop do nothing until loadAd has been
   * called once.
   */
  public void loadAd()
  {
    if (this.adPresenter == null)
    {
      this.adPresenter = new AdEventReporter(this);
    }
    this.adPresenter.sendLoad();
  }

  public void showAd()
  {
    if (this.adPresenter == null)
    {
      return;
    }
    this.adPresenter.sendShow();
  }

  @Override
  public void onAdLoaded()
  {
    this.adLoaded = true;
  }

  @Override
  public void onAdRendered()
  {
    this.adRendered = true;
  }

  public void resumeAd()
  {
    if (this.adPresenter == null)
    {
      return;
    }
    this.adPresenter.sendResume();
  }

  public void stopAd()
  {
    if (this.adPresenter == null)
    {
      return;
    }
    this.adPresenter.sendStop();
  }

  @Override
  public View getView()
  {
    return this.rootView;
  }

  public boolean isRequested()
  {
    return this.requested;
  }

  /**
   * Returns true when a message was acted on or posted again, and false when it is dropped or the
   * code is not listed.
   */
  @Override
  public boolean handleMessage(Message message)
  {
    switch (message.what)
    {
      case 3000:
        this.requested = true;
        this.ready = true;
        return true;
      // Marks the request answered but not ready; with a view present it only tells the view to
      // retry and returns false.
      case 3001:
        this.requested = true;
        this.ready = false;

        // No ad view yet: post the message again after the retry delay
        if (this.adView == null)
        {
          this.retryRequester.sendMessage(3001, this.retryDurationMillis);
          return true;
        }

        this.adView.onRetry();
        return false;
      // Delivers a card list to the view; a payload that is not a List is dropped, and before the
      // view exists the same list is posted again after the retry delay.
      case 3002:
        if (!(message.obj instanceof List))
        {
          return false;
        }

        if (this.adView == null)
        {
          this.retryRequester.sendMessage(3002, this.retryDurationMillis, message.obj);
        }
        else
        {
          this.adView.onCardsLoaded(List.class.cast(message.obj));
        }
        return true;
      case 10000:
        // Defer the request until the fragment is attached and initialization has answered
        if (!this.attached)
        {
          this.adPresenter.sendLoadWithDelay();
          return true;
        }
        if (!this.requested)
        {
          this.adPresenter.sendLoadWithDelay();
          return true;
        }
        // Example: a load message before 3000 is deferred by the checks above; after 3000 it
        // reaches requestAds, but after 3001 requested is true and ready false, so it stops here
        // without another attempt.
        if (!this.ready)
        {
          return false;
        }
        // Loads once per view lifetime; the request task reports failures as loaded too, so a
        // failed load is not repeated here.
        if (this.adLoaded)
        {
          return false;
        }

        this.adView.requestAds();
        return true;
      case 10001:
        // Defer showing until the fragment is attached and the ads are loaded
        if (!this.attached)
        {
          this.adPresenter.sendShowWithDelay();
          return true;
        }
        if (!this.adLoaded)
        {
          this.adPresenter.sendShowWithDelay();
          return true;
        }
        // Once showAds has reported rendering, later show messages are ignored for non-fullscreen
        // views; fullscreen formats skip this check and can be shown again.
        if (!this.hasFullscreenAd && this.adRendered)
        {
          return false;
        }

        this.adView.showAds();
        return true;
      // Each of the five view types gets a fresh controller and a code ending in 4; the twin panel
      // gets it twice, once with argument 0 and once with 1. True is returned even when the view
      // matches none of them.
      case 10002:
        if (this.adView instanceof BannerFsAd)
        {
          BannerController adDispatcher = new BannerController(this.adView);
          adDispatcher.sendMessage(4, this.adView);
        }

        if (this.adView instanceof DoubleSizeBannerFsAd)
        {
          DoubleBannerController adDispatcher = new DoubleBannerController(this.adView);
          adDispatcher.sendMessage(1004, this.adView);
        }

        if (this.adView instanceof TwinPanelAdView)
        {
          TwinPanelAd adDispatcher = new TwinPanelAd(this.adView);
          adDispatcher.sendMessage(904, this.adView, 0);
          adDispatcher.sendMessage(904, this.adView, 1);
        }

        if (this.adView instanceof RectangleMovieView)
        {
          RectangleMovieHandler adDispatcher = new RectangleMovieHandler(this.adView);
          adDispatcher.sendMessage(804, this.adView);
        }

        if (this.adView instanceof RectangleBannerView)
        {
          RectangleBannerHandler adDispatcher = new RectangleBannerHandler(this.adView);
          adDispatcher.sendMessage(504, this.adView);
        }
        return true;
      // Mirrors 10002, sending each type's paired code ending in 5.
      case 10003:
        if (this.adView instanceof BannerFsAd)
        {
          BannerController adDispatcher = new BannerController(this.adView);
          adDispatcher.sendMessage(5, this.adView);
        }

        if (this.adView instanceof TwinPanelAdView)
        {
          TwinPanelAd adDispatcher = new TwinPanelAd(this.adView);
          adDispatcher.sendMessage(905, this.adView, 0);
          adDispatcher.sendMessage(905, this.adView, 1);
        }

        if (this.adView instanceof DoubleSizeBannerFsAd)
        {
          DoubleBannerController adDispatcher = new DoubleBannerController(this.adView);
          adDispatcher.sendMessage(1005, this.adView);
        }

        if (this.adView instanceof RectangleMovieView)
        {
          RectangleMovieHandler adDispatcher = new RectangleMovieHandler(this.adView);
          adDispatcher.sendMessage(805, this.adView);
        }

        if (this.adView instanceof RectangleBannerView)
        {
          RectangleBannerHandler adDispatcher = new RectangleBannerHandler(this.adView);
          adDispatcher.sendMessage(505, this.adView);
        }
        return true;
    }

    return false;
  }


  /**
   * True only after a 3000 message; 3001 leaves requested true but ready false.
   */
  public boolean isAdReady()
  {
    return this.requested && this.ready;
  }

  public boolean isAdLoaded()
  {
    return this.adLoaded;
  }

  /**
   * Reports the forced-movie view's isPlaying state; false when there is no view or it is another
   * format.
   */
  public boolean isForceMovieReady()
  {
    if (this.adView == null)
    {
      return false;
    }

    if (!(this.adView instanceof ForceMovieFsAd))
    {
      return false;
    }

    return ((ForceMovieFsAd) this.adView).isPlaying();
  }

  /**
   * Delegates to the picture-in-picture view's isReady; false for any other view.
   */
  public boolean isPipMovieReady()
  {
    if (this.adView == null)
    {
      return false;
    }

    if (!(this.adView instanceof AdView))
    {
      return false;
    }

    return ((AdView) this.adView).isReady();
  }

  /**
   * Calls requestSkip on the forced-movie view; does nothing for other formats.
   */
  public void startForceMovie()
  {
    if (this.adView == null)
    {
      return;
    }

    if (!(this.adView instanceof ForceMovieFsAd))
    {
      return;
    }

    ((ForceMovieFsAd) this.adView).requestSkip();
  }


  // =============== Fragment ===============

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // BaseAdView.getActivity reads the activity from the root's tag, and the view constructor can
    // call it, so the tag must be set before initAdView.
    super.onActivityCreated(savedInstanceState);
    this.attached = true;
    if (this.rootView != null)
    {
      this.rootView.setTag(this.getActivity());
    }

    // With saved state the retained instance already holds its view, so no second view is built.
    if (savedInstanceState != null)
    {
      return;
    }

    AdFormat adFormat = AdFormat.fromCode(this.getArguments().getInt("ad_type"));

    // Cleared before createAdView sets hasFullscreenAd again for the chosen format.
    this.adLoaded = false;
    this.adRendered = false;
    this.hasFullscreenAd = false;
    this.initAdView(adFormat, this.getArguments());
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps this instance, with its view and flags, across activity recreation.
    this.setRetainInstance(true);

    if (this.retryDurationResId == 0)
    {
      this.retryDurationResId = this.getResources().getIdentifier("common_retry_duration_milli_sec", "integer", this.getActivity().getPackageName());
      this.retryDurationMillis = this.getResources().getInteger(retryDurationResId);
      this.layoutResId = this.getResources().getIdentifier("fsad_layout", "layout", this.getActivity().getPackageName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // On recreation the retained root is returned instead of inflating again; otherwise the layout
    // is inflated unattached, since the framework adds the returned view itself.
    if (savedInstanceState != null && this.rootView != null)
    {
      return this.rootView;
    }

    this.rootView = inflater.inflate(layoutResId, container, false);
    return this.rootView;
  }

  @Override
  public void onDestroy()
  {
    // Tells the view first, then cancels pending work of the initializer and reporter and clears
    // the load and render flags.
    if (this.adView != null)
    {
      this.adView.onFragmentDestroyed(this);
    }

    if (this.retryRequester != null && this.retryRequester.isPending())
    {
      this.retryRequester.cancel();
    }

    if (this.adPresenter != null && this.adPresenter.isPending())
    {
      this.adPresenter.cancel();
    }

    this.adLoaded = false;
    this.adRendered = false;
    this.hasFullscreenAd = false;

    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (this.adView != null)
    {
      this.adView.onFragmentPaused(this);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.attached = true;

    if (this.adView != null)
    {
      this.adView.onFragmentResumed(this);
      // Clears the view's paused flag, so the next ad request task is allowed to run.
      this.adView.resume();
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Only asks the initializer to cancel, unlike the direct cancel in onDestroy.
    if (this.retryRequester != null && this.retryRequester.isPending())
    {
      this.retryRequester.requestCancel();
    }

    if (this.adView != null)
    {
      this.adView.onFragmentStopped(this);
      // Marks the view paused, so a request task started before the next onResume cancels itself.
      this.adView.pause();
    }
  }
}
