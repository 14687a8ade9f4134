/*
 * Slides the heads-up view in horizontally by 20 px per run from just past a screen edge until it
 * reaches targetX, reposting itself every 1 ms. When it arrives it sets owner.handled, which lets
 * the touch listener start responding. Positions other than RIGHTTOP and RIGHTBOTTOM slide in from
 * the left.
 */
package ad.control.view;

import ads.ui.AdManager.AdPosition;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;

class HeadsUpSnapRunnable implements Runnable {

    final PipAdHandler owner;
    final AdPosition position;
    final FSPInPHeadsUpView view;
    final int targetX;

    HeadsUpSnapRunnable(PipAdHandler owner, AdPosition position,
                             FSPInPHeadsUpView view, int targetX) {
        this.owner = owner;
        this.position = position;
        this.view = view;
        this.targetX = targetX;
    }

    @Override
    public void run() {
        int x;
        // left
        if ((position != AdPosition.RIGHTTOP) && (position != AdPosition.RIGHTBOTTOM)) {
            // Left side example: with screen 1080, width 200 and slideStep starting at 0, the base
            // is -640 and x after n runs is -640 + 20n.
            owner.slideStep -= 20;
            x = -owner.getScreenSize().x / 2 - owner.layoutParams.width / 2;
        } else {
            owner.slideStep += 20;
            x = owner.getScreenSize().x / 2 + owner.layoutParams.width / 2;
        }
        x -= owner.slideStep;
        owner.layoutParams.x = x;
        owner.windowManager.updateViewLayout(view, owner.layoutParams);
        if (((position == AdPosition.RIGHTTOP) || (position == AdPosition.RIGHTBOTTOM)) ?
                owner.layoutParams.x > targetX : owner.layoutParams.x < targetX) {
            owner.handler2.postDelayed(this, 1);
        } else {
            owner.handled = true;
        }
    }
}
