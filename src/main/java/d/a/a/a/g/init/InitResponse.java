/*
 * Holds the parsed init reply on top of DefaultStatus: the url schemes, the auaf flag and the adns
 * settings list. InitRequest.parse sets each of them only when its key is present in the reply.
 */
package d.a.a.a.g.init;

import ad.request.DefaultStatus;
import app.ad.creative.AdSettings;

import java.util.List;

public class InitResponse extends DefaultStatus {

  private List<String> urlSchemes;
  private int auaf;
  private List<AdSettings> adns;

  public InitResponse() {

  }

  public void setUrlSchemes(List<String> urlSchemes) {
    this.urlSchemes = urlSchemes;
  }

  public void setAuaf(int auaf) {
    this.auaf = auaf;
  }

  public void setAdns(List<AdSettings> adns) {
    this.adns = adns;
  }

  public List<String> getUrlSchemes() {
    return urlSchemes;
  }

  /**
   * Only the value 1 counts as true; 0, 2 or an absent field, which stays 0, all give false.
   */
  public boolean isAuaf() {
    return auaf == 1;
  }

  public List<AdSettings> getAdns() {
    return adns;
  }

}
