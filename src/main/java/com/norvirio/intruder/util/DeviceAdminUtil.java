/*
 * Keeps a process-wide DevicePolicyManager and admin ComponentName in static fields, used to
 * request, check and remove device admin rights. Both fields start null, so prepare and then init
 * (or requestDeviceAdmin) must run before isAdminActive or removeAdmin. Later prepare and init
 * calls keep the first value, while the setters overwrite it.
 */
package com.norvirio.intruder.util;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Utility to manage the device policy manager
 */
public class DeviceAdminUtil {
	
	private static DevicePolicyManager policyManager;
	private static ComponentName adminComponent;
	
	public static void prepare(Activity activity) {
		if (DeviceAdminUtil.policyManager == null)
		DeviceAdminUtil.setPolicyManager((DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE));
	}

	public static <T> void init(Activity activity, Class<T> classType) {
		// Only the first classType takes effect, so a later call with a different class leaves the
		// original component.
		if (DeviceAdminUtil.adminComponent == null)
		DeviceAdminUtil.setAdminComponent(new ComponentName(activity, classType));
	}
	
	/**
	 * Asks the system to make classType an active admin; the answer comes back to the activity's
	 * onActivityResult under request code 9.
	 */
	public static <T> void requestDeviceAdmin(Activity activity, Class<T> classType) {
		init(activity, classType);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminUtil.adminComponent);
		activity.startActivityForResult(intent, 9);
	}

	public static void setPolicyManager(DevicePolicyManager manager) {
		DeviceAdminUtil.policyManager = manager;
	}
	
	public static void setAdminComponent(ComponentName componentName) {
		DeviceAdminUtil.adminComponent = componentName;
	}
	
	public static boolean isAdminActive() {
		return DeviceAdminUtil.policyManager.isAdminActive(DeviceAdminUtil.adminComponent);
	}
	
	public static void removeAdmin() {
		// Removal is attempted only for a component that currently holds admin rights.
		if (DeviceAdminUtil.policyManager.isAdminActive(DeviceAdminUtil.adminComponent)) {
			DeviceAdminUtil.policyManager.removeActiveAdmin(DeviceAdminUtil.adminComponent);
		}
	}

}
