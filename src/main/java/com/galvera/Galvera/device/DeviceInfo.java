package com.galvera.Galvera.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvera.Galvera.communication.ContextHolder;

import java.util.UUID;

public final class DeviceInfo {
	private DeviceInfo() {
	}

	/**
	 * A random id made on first use and kept in the preferences, so it stays the same for this install.
	 */
	public static String getDeviceId() {
		SharedPreferences prefs = ContextHolder.getContext().getSharedPreferences("EpDevicePrefsFile", Context.MODE_PRIVATE);
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).commit();
		}
		return deviceId;
	}
}
