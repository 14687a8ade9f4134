/*
 * Holds one popup ad from the server reply and moves it between components as a Parcelable, for
 * example through AdPopupDialog's fragment arguments. AdResponseParser fills it through the
 * setters. The Parcel constructor and writeToParcel mirror each other, so a parceled copy carries
 * every field.
 */
package app.ad.popup;

import android.os.Parcel;
import android.os.Parcelable;

import app.ad.enums.ActionType;

public class AdPopupInfo implements Parcelable {

	private int id;
	private ActionType actionType;
	private String transactionId;
	private String clickUrl;
	private String iconUrl;
	private String bannerUrl;
	private String buttonText;
	private String impressionUrl;
	private String message;
	private String targetUrl;
	private String title;
	private String companyName;
	private int height;
	private int width;
	private int closeDelay;
	private int priority;
	private String mediaId;

	/**
	 * Defaults to 5 and keeps that value unless the reply carries ass, and it is parceled like the
	 * other fields.
	 */
	private int displayDuration = 5;

	private int displayType;

    public AdPopupInfo() {
    }
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field on one side without the other shifts every later read.
	 */
	public AdPopupInfo(final Parcel in) {
		id = in.readInt();
		// The action type travels as its integer code and is mapped back through
		// ActionType.fromCode.
		actionType = ActionType.fromCode(in.readInt());
		transactionId = in.readString();
		clickUrl = in.readString();
		bannerUrl = in.readString();
		iconUrl = in.readString();
		impressionUrl = in.readString();
		displayType = in.readInt();
		buttonText = in.readString();
		title = in.readString();
		message = in.readString();
		companyName = in.readString();
		closeDelay = in.readInt();
		targetUrl = in.readString();
		width = in.readInt();
		height = in.readInt();
		priority = in.readInt();
		mediaId = in.readString();
		displayDuration = in.readInt();
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(final int id) {
		this.id = id;

	}
	
	/**
	 * Android looks up this static field by name when unparceling, as Bundle.getParcelable does,
	 * so it must stay public, static and named CREATOR.
	 */
	public final static Creator<AdPopupInfo> CREATOR = new AdPopupInfoCreator();
	
	public void setActionType(final ActionType actionType) {
		this.actionType = actionType;
	}
	
	public void setTransactionId(final String transactionId) {
		this.transactionId = transactionId;
	}
	
	public ActionType getActionType() {
		return actionType;
	}
	
	public void setCloseDelay(final int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public void setBannerUrl(final String url) {
		this.bannerUrl = url;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getTitle() {
		return this.title;
	}

	public void setDisplayType(final int displayType) {
		this.displayType = displayType;
	}

	public void setCompanyName(final String name) {
		this.companyName = name;
	}

	public String getMessage() {
		return message;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void setClickUrl(final String clickUrl) {
		this.clickUrl = clickUrl;
	}
	
	public String getClickUrl() {
		return this.clickUrl;
	}

	public void setDisplayDuration(final int duration) {
		displayDuration = duration;
	}

	public void setTargetUrl(final String url) {
		targetUrl = url;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public void setIconUrl(final String url) {
		iconUrl = url;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setImpressionUrl(final String url) {
		this.impressionUrl = url;
	}

	public int getWidth() {
		return width;
	}

	public void setButtonText(final String text) {
		this.buttonText = text;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setMediaId(final String id) {
		mediaId = id;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}
	
	public int getDisplayType() {
		return this.displayType;
	}

	public String getButtonText() {
		return buttonText;
	}

	public int getPriority() {
		return priority;
	}

	public int getDisplayDuration() {
		return displayDuration;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(id);
		// actionType must be set before parceling, because its code is read here without a null
		// check.
		dest.writeInt(actionType.getCode());
		dest.writeString(transactionId);
		dest.writeString(clickUrl);
		dest.writeString(bannerUrl);
		dest.writeString(iconUrl);
		dest.writeString(impressionUrl);
		dest.writeInt(displayType);
		dest.writeString(buttonText);
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(companyName);
		dest.writeInt(closeDelay);
		dest.writeString(targetUrl);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(priority);
		dest.writeString(mediaId);
		dest.writeInt(displayDuration);
	}
	
	
}
