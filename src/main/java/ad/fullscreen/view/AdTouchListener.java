/*
 * Feeds every touch on a banner view to a gesture detector.
 */
package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

class AdTouchListener implements View.OnTouchListener
{
  final androidx.core.view.GestureDetectorCompat gestureDetector;
  final BannerFsAd owner;

  AdTouchListener(BannerFsAd owner, androidx.core.view.GestureDetectorCompat gestureDetector)
  {
    this.owner = owner;
    this.gestureDetector = gestureDetector;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    this.gestureDetector.onTouchEvent(event);
    // Returning true consumes each event, so the view does no further touch handling of its own.
    return true;
  }
}
