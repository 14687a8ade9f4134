/*
 * Reports whether the app's own manifest requests a given permission; this says nothing about
 * whether the user has granted it.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PermissionUtility {
	private static final String logTag = "Fenmero_"
			+ PermissionUtility.class.getSimpleName();

	public static boolean hasPermission(Context context, String permission) {
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			String packageName = appContext.getPackageName();
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			// Requested permissions are compared by exact string, so a null or differently cased
			// name never matches, and any exception from the package lookup also ends in false.
			if (info != null && info.requestedPermissions != null) {
				for (String p : info.requestedPermissions) {
					if (p.equals(permission))
						return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

}
