/*
 * Reply type for conversion calls; it adds nothing to DefaultStatus.
 */
package d.a.a.a.g.conversion;

import ad.request.DefaultStatus;

public class ConversionResponse extends DefaultStatus {
  public ConversionResponse() {
  }
}
