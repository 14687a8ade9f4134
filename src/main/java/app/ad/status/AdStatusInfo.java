/*
 * Mutable pair of a status message and a numeric code, with the code reading 0 until set.
 */
package app.ad.status;

public class AdStatusInfo {
	
	private String message;
	private int code;

	public String getMessage() {
		return message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCode() {
		return code;
	}
	
}
