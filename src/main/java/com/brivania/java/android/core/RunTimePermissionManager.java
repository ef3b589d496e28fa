/*
 * Returns at once when all permissions are granted; otherwise only the missing ones are requested,
 * and the answer reaches the activity's onRequestPermissionsResult under the given request code.
 */
package com.brivania.java.android.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks runtime permissions and requests the missing ones with the caller's request code.
 */
public class RunTimePermissionManager {

	/**
	 * True only when every permission is granted, also for an empty list; false means a request is
	 * pending, not that it was refused.
	 */
	public static boolean checkPermission(List<String> permissions, Activity activity, int requestCode) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
		return false;
	}

	public static boolean checkImageCapturingPermission(Activity activity) {
		return checkPermission(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), activity, 1);
	}
}
