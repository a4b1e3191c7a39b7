// A small stand-in for the support-library alert dialog, under its shortened release name c,
// written for this project. Its builder a hands each call on to the Android framework's
// AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Holds the alert dialog builder a.
 */
public class c {
	/**
	 * Chaining alert dialog builder.
	 */
	public static class a {
		private final AlertDialog.Builder builder;

		/** Makes a builder for a dialog in the context's theme. */
		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Sets the title from a string resource. */
		public a a(int titleRes) {
			builder.setTitle(titleRes);
			return this;
		}

		/** Sets the message. */
		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		/** Sets the dialog's content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** Adds the OK (positive) button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Adds the Cancel (negative) button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** Sets the listener called when the dialog is cancelled. */
		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog c() {
			return builder.create();
		}
	}
}
