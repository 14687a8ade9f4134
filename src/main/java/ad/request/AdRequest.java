/*
 * Holds the parameters of an ad request, which AdResponseParser.buildRequestJson reads to form the
 * request JSON. The nested builder collects values through chained setters that each return the
 * builder. build() passes the builder to the AdRequest constructor, which copies every field,
 * including idfa into the field inherited from BaseApiRequest. Values never set stay at Java
 * defaults: null for strings and objects, 0 for ints.
 */
package ad.request;

import ads.ui.AdManager;
import app.ad.enums.AdFormat;
import app.ad.enums.Orientation;
import app.ad.popup.GeoLocation;
import app.ad.popup.InfeedHolder;

public class AdRequest extends BaseApiRequest {
	
	private String sdkVersion;
	private String untId;
	private int adType;
	private String ip;
	private GeoLocation geo;
	private int lmt;
	private int connectionType;
	private int screenOrientation;
	private int testFlag;
	
	private InfeedHolder infeedHolder;
	
	/**
	 * Later builder changes do not alter a built request, but geo and infeedHolder are shared
	 * references rather than copies.
	 */
	public AdRequest(final AdRequestBuilder adRequestBuilder) {
		idfa = adRequestBuilder.idfa;
		sdkVersion = adRequestBuilder.sdkVersion;
		untId = adRequestBuilder.untId;
		adType = adRequestBuilder.adType;
		ip = adRequestBuilder.ip;
		geo = adRequestBuilder.geo;
		lmt = adRequestBuilder.lmt;
		connectionType = adRequestBuilder.connectionType;
		screenOrientation = adRequestBuilder.screenOrientation;
		testFlag = adRequestBuilder.testFlag;
		infeedHolder = adRequestBuilder.infeedHolder;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getUntId() {
		return untId;
	}

	public int getAdType() {
		return adType;
	}
	
	public String getIp() {
		return ip;
	}
	
	public int getLmt() {
		return lmt;
	}
	
	public int getConnectionType() {
		return connectionType;
	}
	
	public int getScreenOrientation() {
		return screenOrientation;
	}
	
	public int getTestFlag() {
		return testFlag;
	}

	public GeoLocation getGeo() {
		return geo;
	}

	public InfeedHolder getInfeedHolder() {
		return infeedHolder;
	}
	
	public static class AdRequestBuilder {
		
		private String idfa;
		private String sdkVersion;
		private String untId;
		private int adType;
		private String ip;
		private GeoLocation geo;
		private int lmt;
		private int connectionType;
		private int screenOrientation;
		/**
		 * Evaluated when the builder is created: 1 if AdManager.getEnabled() is true at that
		 * moment, else 0. No setter changes it.
		 */
		private int testFlag = AdManager.getEnabled() ? 1 : 0;
		private InfeedHolder infeedHolder;
		
		public AdRequestBuilder setLmt(final int lmt) {
			this.lmt = lmt;
			return this;
		}
		
		/**
		 * Stores only the format's numeric code, which the request JSON sends as adTp.
		 */
		public AdRequestBuilder setAdType(final AdFormat adType) {
			this.adType = adType.getCode();
			return this;
		}
		
		/**
		 * Stores the orientation's numeric value, which is sent as scrOri.
		 */
		public AdRequestBuilder setScreenOrientation(final Orientation orientation) {
			this.screenOrientation = orientation.getValue();
			return this;
		}
		
		public AdRequestBuilder setInfeedHolder(final InfeedHolder holder) {
			this.infeedHolder = holder;
			return this;
		}
		
		/**
		 * buildRequestJson reads latitude and longitude from geo without a null check, so a geo
		 * must be set.
		 */
		public AdRequestBuilder setGeo(final GeoLocation geo) {
			this.geo = geo;
			return this;
		}
		
		public AdRequestBuilder setIdfa(final String idfa) {
			this.idfa = idfa;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}

		public AdRequestBuilder setConnectionType(final int connType) {
			this.connectionType = connType;
			return this;
		}

		public AdRequestBuilder setSdkVersion(final String sdV) {
			this.sdkVersion = sdV;
			return this;
		}

		public AdRequestBuilder setUntId(final String uid) {
			this.untId = uid;
			return this;
		}

		public AdRequestBuilder setIp(final String ip) {
			this.ip = ip;
			return this;
		}
	}
}
