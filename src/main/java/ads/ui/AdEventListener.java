/*
 * Empty marker interface extended by the ad event listener interfaces.
 */
package ads.ui;

import java.util.EventListener;

public interface AdEventListener extends EventListener {
}
