package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch to the gesture detector and consumes it, so views below never get it.
 */
class AdTouchListener implements View.OnTouchListener
{
  final b.h.h.c_2 gestureDetector;
  final BannerFsAd owner;

  AdTouchListener(BannerFsAd owner, b.h.h.c_2 gestureDetector)
  {
    this.owner = owner;
    this.gestureDetector = gestureDetector;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    this.gestureDetector.a(event);
    return true;
  }
}
