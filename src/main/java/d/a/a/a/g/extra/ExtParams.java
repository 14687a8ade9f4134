/*
 * Carries the values of an extra-data call for ExtRequest, filled through the chained setters of
 * ExtParamsBuilder. The constructor copies each builder value into the instance, and idfa goes
 * into the field inherited from BaseApiRequest.
 */
package d.a.a.a.g.extra;

import ad.request.BaseApiRequest;

public class ExtParams extends BaseApiRequest {

  private String untId;
  private int adId;
  private String trnId;
  private String ext;

  public ExtParams(ExtParamsBuilder builder) {

    this.idfa = builder.idfa;
    this.untId = builder.untId;
    this.adId = builder.adId;
    this.trnId = builder.trnId;
    this.ext = builder.ext;
  }

  public String getUntId() {
    return untId;
  }

  public int getAdId() {
    return adId;
  }

  public String getTrnId() {
    return trnId;
  }

  public String getExt() {
    return ext;
  }

  /**
   * Setters return the builder so calls can be chained before build(). adId stays 0 when setAdId
   * is never called, and ExtRequest still sends that 0.
   */
  public static class ExtParamsBuilder {

    private String idfa;
    private String untId;
    private int adId;
    private String trnId;
    private String ext;

    public ExtParamsBuilder() {
    }

    public ExtParamsBuilder setAdId(int adId) {
      this.adId = adId;
      return this;
    }

    public ExtParamsBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public ExtParams build() {
      return new ExtParams(this);
    }

    public ExtParamsBuilder setUntId(String untId) {
      this.untId = untId;
      return this;
    }

    public ExtParamsBuilder setTrnId(String trnId) {
      this.trnId = trnId;
      return this;
    }
  }
}
