/*
 * Carries the fields of an Android KeyEvent across a Parcel. The KeyEvent constructor copies ten
 * values into final fields. writeToParcel packs them into a Bundle under string keys, the parcel
 * constructor reads the same keys back, and toKeyEvent rebuilds an equivalent KeyEvent from them.
 */
package com.fenmero.app.api.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

public final class ApiKeyEvent implements Parcelable {

  /**
   * CREATOR is the hook the Parcelable mechanism uses to rebuild instances through the private
   * parcel constructor.
   */
  public static final Creator<ApiKeyEvent> CREATOR = new Creator<ApiKeyEvent>() {
    @Override
    public ApiKeyEvent createFromParcel(final Parcel source) {
      return new ApiKeyEvent(source);
    }

    @Override
    public ApiKeyEvent[] newArray(final int size) {
      return new ApiKeyEvent[size];
    }
  };
  public final long eventTime;
  public final int action;
  public final int code;
  public final int repeat;
  public final int metaState;
  public final int deviceId;
  public final int scancode;
  public final int flags;
  public final int source;
  public final long downTime;

  private ApiKeyEvent(final Parcel parcel) {
    // Keys must match those written in writeToParcel; a missing key reads as 0, since the Bundle
    // getters used here default to zero.
    final Bundle map = parcel.readBundle(ApiKeyEvent.class.getClassLoader());
    downTime = map.getLong("DOWN_TIME");
    eventTime = map.getLong("EVENT_TIME");
    action = map.getInt("ACTION");
    code = map.getInt("CODE");
    repeat = map.getInt("REPEAT");
    metaState = map.getInt("META_STATE");
    deviceId = map.getInt("DEVICE_ID");
    scancode = map.getInt("SCAN_CODE");
    flags = map.getInt("FLAGS");
    source = map.getInt("SOURCE");
  }

  public ApiKeyEvent(final KeyEvent event) {
    downTime = event.getDownTime();
    eventTime = event.getEventTime();
    action = event.getAction();
    code = event.getKeyCode();
    repeat = event.getRepeatCount();
    metaState = event.getMetaState();
    deviceId = event.getDeviceId();
    scancode = event.getScanCode();
    flags = event.getFlags();
    source = event.getSource();
  }

  public KeyEvent toKeyEvent() {
    return new KeyEvent(downTime, eventTime, action, code, repeat, metaState, deviceId, scancode, flags, source);
  }

  @Override
  public int describeContents() {
    // Zero marks that no file descriptors are in the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    final Bundle map = new Bundle();
    map.putLong("DOWN_TIME", downTime);
    map.putLong("EVENT_TIME", eventTime);
    map.putInt("ACTION", action);
    map.putInt("CODE", code);
    map.putInt("REPEAT", repeat);
    map.putInt("META_STATE", metaState);
    map.putInt("DEVICE_ID", deviceId);
    map.putInt("SCAN_CODE", scancode);
    // The parameter flags shadows the field, so this.flags is needed to write the key-event flags
    // instead of the parcel write flags.
    map.putInt("FLAGS", this.flags);
    map.putInt("SOURCE", source);
    dest.writeBundle(map);
  }

}
