/*
 * Reply type for url-list calls; it adds nothing to DefaultStatus.
 */
package d.a.a.a.g.urllist;

import ad.request.DefaultStatus;

public class UrlListResponse extends DefaultStatus {
  public UrlListResponse() {
  }
}
