// A small stand-in for the support-library class ActivityCompat, written for this project.
// It hands the permission calls on to the Android framework's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Runtime permission calls that differ between Android versions.
 */
public final class ActivityCompat {
	private ActivityCompat() {
	}

	/**
	 * Returns whether the activity should explain the permission first; false before API 23.
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Asks for the permissions. Before API 23 the activity gets its current grant results posted
	 * to onRequestPermissionsResult.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int[] results = new int[permissions.length];
				for (int i = 0; i < permissions.length; i++) {
					results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
				}
				activity.onRequestPermissionsResult(requestCode, permissions, results);
			}
		});
	}
}
