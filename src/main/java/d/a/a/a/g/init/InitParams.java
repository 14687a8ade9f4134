/*
 * Collects the SDK, OS, display, device and app details that InitRequest sends. Values set on
 * InitParamsBuilder are copied field by field into the instance by the constructor. InitRequest
 * later reads the display, device and app objects to build nested JSON objects.
 */
package d.a.a.a.g.init;

import app.ad.creative.AdCreative;
import app.ad.creative.AdLinks;
import app.ad.creative.AdSize;
import app.ad.enums.Platform;
import ad.request.BaseApiRequest;

public class InitParams extends BaseApiRequest {

  private String sdkv;
  /**
   * The constructor overwrites this initializer with the builder's os.
   */
  private int os = Platform.ANDROID.getValue();
  private String osv;
  private String untId;
  /**
   * Supplies the width and height that InitRequest sends as w and h under disp.
   */
  private AdSize display;
  /**
   * InitRequest sends this object's headline, body, image URL and CTA text as mkr, name, hardv and
   * lang under dvc.
   */
  private AdCreative device;
  private String car;
  private String bundleInfo;
  /**
   * InitRequest sends this object's landing and tracking URLs as bunId and appv under app.
   */
  private AdLinks app;

  public InitParams(InitParamsBuilder builder) {
    this.idfa = builder.idfa;
    this.sdkv = builder.sdkv;
    this.os = builder.os;
    this.osv = builder.osv;
    this.untId = builder.untId;
    this.display = builder.display;
    this.device = builder.device;
    this.car = builder.car;
    this.bundleInfo = builder.bundleInfo;
    this.app = builder.app;
  }

  public String getSdkv() {
    return sdkv;
  }

  public int getOs() {
    return os;
  }

  public String getOsv() {
    return osv;
  }

  public String getUntId() {
    return untId;
  }

  public AdSize getDisplay() {
    return display;
  }

  public AdCreative getDevice() {
    return device;
  }

  public String getCar() {
    return car;
  }

  public AdLinks getApp() {
    return app;
  }

  /**
   * Setters return the builder for chaining. display, device and app need non-null values, because
   * InitRequest dereferences them without checks.
   */
  public static class InitParamsBuilder {

    private String idfa;
    private String sdkv;
    /**
     * No setter changes this field, so every built instance carries Platform.ANDROID's value.
     */
    private int os = Platform.ANDROID.getValue();
    private String osv;
    private String untId;
    private AdSize display;
    private AdCreative device;
    private String car;
    private String bundleInfo;
    private AdLinks app;

    public InitParamsBuilder() {
    }

    public InitParamsBuilder setApp(AdLinks app) {
      this.app = app;
      return this;
    }

    public InitParamsBuilder setDevice(AdCreative device) {
      this.device = device;
      return this;
    }

    public InitParamsBuilder setDisplay(AdSize display) {
      this.display = display;
      return this;
    }

    public InitParamsBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public InitParams build() {
      return new InitParams(this);
    }

    public InitParamsBuilder setSdkv(String sdkv) {
      this.sdkv = sdkv;
      return this;
    }

    public InitParamsBuilder setOsv(String osv) {
      this.osv = osv;
      return this;
    }

    public InitParamsBuilder setUntId(String untId) {
      this.untId = untId;
      return this;
    }

    public InitParamsBuilder setCar(String car) {
      this.car = car;
      return this;
    }
  }
}
