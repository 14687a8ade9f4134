/*
 * Holds the values of a conversion call, filled through the chained setters of
 * ConversionParamsBuilder. The constructor copies each builder field into the instance, and idfa
 * goes into the field inherited from BaseApiRequest. ConversionRequest reads the getters to fill
 * the request JSON.
 */
package d.a.a.a.g.conversion;

import ad.request.BaseApiRequest;

public class ConversionParams extends BaseApiRequest {
  private String trnId;
  private int adId;
  private Object opt;

  public ConversionParams(ConversionParamsBuilder builder) {
    this.idfa = builder.trackingId;
    this.trnId = builder.trnId;
    this.adId = builder.adId;
    this.opt = builder.opt;
  }

  public String getTrnId() {
    return trnId;
  }

  public int getAdId() {
    return adId;
  }

  public Object getOpt() {
    return opt;
  }

  /**
   * Each setter returns the builder itself, so calls can be chained before build(). adId stays 0
   * when setAdId is never called.
   */
  public static class ConversionParamsBuilder {
    private String trackingId;
    private String trnId;
    private int adId;
    private Object opt;

    public ConversionParamsBuilder() {
    }

    public ConversionParamsBuilder setAdId(int adId) {
      this.adId = adId;
      return this;
    }

    public ConversionParamsBuilder setOpt(Object opt) {
      this.opt = opt;
      return this;
    }

    public ConversionParamsBuilder setTrnId(String trnId) {
      this.trnId = trnId;
      return this;
    }

    public ConversionParams build() {
      return new ConversionParams(this);
    }
  }
}
