/*
 * Runs one ad request on a background thread and applies the result to the BaseAdView that started
 * it. onPreExecute cancels the task while the view is paused. doInBackground fetches and parses
 * the response for the first request. onPostExecute then sends an outcome event and fills the
 * view's lists. Every outcome it reaches, failure, empty or success, calls the view's onAdLoaded
 * callback, so the fragment treats failures as loaded too.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.AsyncTask;


import ad.control.AdEventDispatcher;
import app.ad.enums.AdFormat;
import app.ad.enums.ResultCode;
import ad.request.AdFetcher;
import ad.request.AdRequest;
import ad.request.AdResponse;
import ad.request.AdResponseParser;
import ad.request.Endpoint;
import ad.request.StatusHolder;
import ads.util.PolyLogger;

class AdRequestTask extends AsyncTask<AdRequest, Void, AdResponse>
{
  final Context context;
  final BaseAdView adView;

  AdRequestTask(BaseAdView adView, Context context)
  {
    this.adView = adView;
    this.context = context;
  }

  @Override
  protected AdResponse doInBackground(AdRequest ... adRequests)
  {
    if (this.isCancelled())
    {
      return null;
    }

    AdFetcher.Builder builder = new AdFetcher.Builder(this.context);
    builder.setParams(Endpoint.AD);
    builder.setListener(adRequests[0]);
    builder.setParser(new AdResponseParser());
    AdFetcher fetcher = builder.build();

    StatusHolder response = null;
    try
    {
      // A fetch error is logged and becomes a null result, handled below as a failed response.
      response = fetcher.fetch();
    }
    catch (Exception e)
    {
      PolyLogger.logError(this.context, e.getMessage());
    }

    return (AdResponse) response;
  }

  @Override
  protected void onPostExecute(AdResponse response)
  {
    super.onPostExecute(response);

    if (this.isCancelled())
    {
      return;
    }

    AdEventDispatcher.EventType eventCode;
    PolyLogger.logResponse(this.context, response);

    if (response == null || !ResultCode.NORMAL.isCode(response.getState()))
    {
      eventCode = AdEventDispatcher.EventType.FAILURE_RESPONSE_AD_REQUEST;
      AdEventDispatcher.sendEvent(this.context, eventCode, this.adView.getAdUnitId());

      this.adView.setAds(null);
      this.adView.callback.onAdLoaded();
      return;
    }


    // Network ids are stored before the ad count is checked, so they remain even when the response
    // then counts as empty; showAds later takes the cached path because adList is not empty.
    if (response.getNetworkIds() != null && response.getNetworkIds().size() > 0)
    {
      this.adView.onAdsLoaded(response.getNetworkIds(), response.isEnabled());
      this.adView.adList.clear();
      this.adView.adList.addAll(response.getNetworkIds());
    }

    // Forced movies go on even without ads in the response
    if (response.getAds().size() < 1 && this.adView.getAdUnitType() != AdFormat.FORCE_MOVIE)
    {
      eventCode = AdEventDispatcher.EventType.RECEIVE_NO_ADS;
      AdEventDispatcher.sendEvent(this.context, eventCode, this.adView.getAdUnitId());

      this.adView.setAds(null);
      this.adView.callback.onAdLoaded();
      return;
    }

    this.adView.recommendedAds = response.getAds();
    this.adView.setAds(this.adView.recommendedAds);
    this.adView.callback.onAdLoaded();
    this.adView.setLoading(response.isIspFlag());


    // Slide-in sends no success event here.
    if (this.adView.getAdUnitType() != AdFormat.SLIDE_IN)
    {
      eventCode = AdEventDispatcher.EventType.SUCCESS_RESPONSE_AD_REQUEST;
      AdEventDispatcher.sendEvent(this.context, eventCode, this.adView.getAdUnitId());
    }
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();

    if (!this.adView.paused)
    {
      return;
    }

    this.cancel(true);
  }
}
