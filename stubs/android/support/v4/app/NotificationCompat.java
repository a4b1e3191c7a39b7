// A small stand-in for the support-library class NotificationCompat, written for this project.
// Its Builder hands each call on to the Android framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Notification building that works the same on every Android version.
 */
public final class NotificationCompat {
	/** Category of a notification about a running background service. */
	public static final String CATEGORY_SERVICE = "service";

	private NotificationCompat() {
	}

	/**
	 * Chaining notification builder; the channel is used on API 26 and later.
	 */
	public static class Builder {
		private final Notification.Builder builder;

		/**
		 * Makes a builder for a notification posted on the given channel.
		 */
		@SuppressWarnings("deprecation")
		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26) {
				builder = new Notification.Builder(context, channelId);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		/** Sets the first line of text. */
		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Sets the second line of text. */
		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Sets the category, from API 21. */
		public Builder setCategory(String category) {
			if (Build.VERSION.SDK_INT >= 21) builder.setCategory(category);
			return this;
		}

		/** Sets the status bar icon. */
		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Sets the text read out by accessibility services. */
		@SuppressWarnings("deprecation")
		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** Alerts only the first time the notification is shown. */
		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		/** Keeps the notification from being dismissed by the user. */
		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		/** Shows or hides the time stamp. */
		public Builder setShowWhen(boolean show) {
			builder.setShowWhen(show);
			return this;
		}

		/** Sets the progress bar. */
		public Builder setProgress(int max, int progress, boolean indeterminate) {
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		/** Returns the notification. */
		public Notification build() {
			return builder.build();
		}
	}
}
