/*
 * Reply type for extra-data calls; it adds nothing to DefaultStatus.
 */
package d.a.a.a.g.extra;

import ad.request.DefaultStatus;

public class ExtResponse extends DefaultStatus {
  public ExtResponse() {

  }
}
