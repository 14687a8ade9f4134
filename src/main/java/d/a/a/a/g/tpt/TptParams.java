/*
 * Carries the trnId and VideoProgress value for a tpt call, built through TptParamsBuilder, whose
 * values the constructor copies. tpt must be set, because TptRequest calls getCode on it.
 */
package d.a.a.a.g.tpt;

import ad.request.BaseApiRequest;
import app.ad.enums.VideoProgress;

public class TptParams extends BaseApiRequest {

  private String trnId;
  private VideoProgress tpt;

  public TptParams(TptParamsBuilder builder) {
    this.idfa = builder.trackingId;
    this.trnId = builder.trnId;
    this.tpt = builder.tpt;
  }

  public String getTrnId() {
    return trnId;
  }

  public VideoProgress getTpt() {
    return tpt;
  }

  /**
   * Setters return the builder for chaining before build().
   */
  public static class TptParamsBuilder {

    private String trackingId;
    private String trnId;
    private VideoProgress tpt;

    public TptParamsBuilder() {
    }

    public TptParamsBuilder setTpt(VideoProgress tpt) {
      this.tpt = tpt;
      return this;
    }

    public TptParamsBuilder setTrnId(String trnId) {
      this.trnId = trnId;
      return this;
    }

    public TptParams build() {
      return new TptParams(this);
    }
  }
}
