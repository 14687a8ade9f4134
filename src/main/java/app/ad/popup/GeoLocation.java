/*
 * Latitude and longitude kept as strings, both starting empty, so an unset location is sent as
 * empty strings rather than null.
 */
package app.ad.popup;

public class GeoLocation {

	private String latitude = "";
	private String longitude = "";
	
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(final String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(final String longitude) {
		this.longitude = longitude;
	}

}
