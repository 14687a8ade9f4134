/*
 * Declares the Google Cloud Messaging addon as an IFenmeroAddon subtype whose only addition is a
 * NAME string.
 */
package com.fenmero.app.addon.googlecloudmessaging;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Google Cloud Messaging Add-On
 *
 */
@FenmeroAddon
public interface IGoogleCloudMessaging extends IFenmeroAddon {

    String NAME = "googleCloudMessaging";

}
