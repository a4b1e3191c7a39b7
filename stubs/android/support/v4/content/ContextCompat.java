// A small stand-in for the support-library class ContextCompat, written for this project.
// It hands each call on to the Android framework's Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Context calls that differ between Android versions.
 */
public final class ContextCompat {
	private ContextCompat() {
	}

	/**
	 * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/**
	 * Starts a foreground service on API 26 and later, a plain service before.
	 */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
