/*
 * Reply type for tpt calls; it adds nothing to DefaultStatus.
 */
package d.a.a.a.g.tpt;

import ad.request.DefaultStatus;

public class TptResponse extends DefaultStatus {
  public TptResponse() {
  }
}
