// A small stand-in for the support-library class LocalBroadcastManager, written for this project.
// It hands intents to receivers registered in this process, on the Android framework's main Handler.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends broadcasts to receivers of this process only. Senders may be on any thread; every
 * receiver is called later on the main thread with the application context.
 */
public final class LocalBroadcastManager {
	private static final Object LOCK = new Object();
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Record> records = new ArrayList<Record>();

	/** One registration: a receiver and the filter it was registered with. */
	private static final class Record {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean dead;

		Record(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns the manager of the context's application, making it on first use.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) app = context;
		synchronized (LOCK) {
			if (instance == null || instance.appContext != app) instance = new LocalBroadcastManager(app);
			return instance;
		}
	}

	/**
	 * Registers a receiver for intents matching the filter.
	 */
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (records) {
			records.add(new Record(receiver, filter));
		}
	}

	/**
	 * Removes every registration of the receiver; broadcasts not yet delivered to it are dropped.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (records) {
			for (int i = records.size() - 1; i >= 0; i--) {
				Record r = records.get(i);
				if (r.receiver == receiver) {
					r.dead = true;
					records.remove(i);
				}
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it.
	 * Returns true if at least one receiver matched.
	 */
	public boolean sendBroadcast(final Intent intent) {
		String action = intent.getAction();
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Record> targets = new ArrayList<Record>();
		synchronized (records) {
			for (Record r : records) {
				if (r.filter.match(action, type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add(r);
				}
			}
		}
		if (targets.isEmpty()) return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Record r : targets) {
					if (!r.dead) r.receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
