/*
 * Swipe listener for a banner view: a single tap opens the fixed offline ad address and returns
 * false, while scrolls and flings are reported as handled with no other action.
 */
package ad.fullscreen.view;

import ad.control.GestureEventListener;
import app.ad.enums.WebResource;
import ads.panel.UrlLauncher;

class OfflineAdListener
    implements GestureEventListener.SwipeListener
{

  final BannerFsAd owner;


  OfflineAdListener(BannerFsAd owner)
  {
    this.owner = owner;
  }

  @Override
  public boolean onSingleTap()
  {
    UrlLauncher.open(this.owner.getContext(), WebResource.OFFLINE_AD_URL.toUri());
    return false;
  }

  @Override
  public boolean onScrollDirection(int direction, float distance)
  {
    return true;
  }

  @Override
  public boolean onFlingDirection(int direction, float distance)
  {
    return true;
  }
}
