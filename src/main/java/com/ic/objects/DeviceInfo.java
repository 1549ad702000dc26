/*
 * Device fields that each instance fills when created: os is 1 for Android, plus the unique device
 * ID and the stored push ID.
 */
package com.ic.objects;

import com.ic.util.AppUtil;
import com.ic.util.Preferences;

public class DeviceInfo {
	private static final int ANDROID_DEVICE_TYPE = 1;
	public int os = ANDROID_DEVICE_TYPE;
	public String deviceID = AppUtil.getUniqueDeviceId();
	public String pushID = Preferences.getPushId();
}
