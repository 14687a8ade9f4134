/*
 * Carries a list of AdStatusInfo entries for a url-list call, with idfa in the inherited field.
 * UrlListRequest turns each entry into one element of a JSON array. The list reference is stored
 * as given, so changes to it after build show up when the request is serialized.
 */
package d.a.a.a.g.urllist;

import ad.request.BaseApiRequest;
import app.ad.status.AdStatusInfo;

import java.util.List;

public class UrlListParams extends BaseApiRequest {

  private List<AdStatusInfo> urlEntries;

  public UrlListParams(UrlListParamsBuilder builder) {
    idfa = builder.idfa;
    urlEntries = builder.urlEntries;
  }

  public List<AdStatusInfo> getUrlEntries() {
    return urlEntries;
  }

  public static class UrlListParamsBuilder {

    private String idfa;
    private List<AdStatusInfo> urlEntries;

    /**
     * Both setters return the builder so calls can be chained before build().
     */
    public UrlListParamsBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public UrlListParamsBuilder setUrlEntries(List<AdStatusInfo> urlEntries) {
      this.urlEntries = urlEntries;
      return this;
    }

    public UrlListParams build() {
      return new UrlListParams(this);
    }
  }
}
