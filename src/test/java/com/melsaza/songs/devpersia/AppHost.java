package com.melsaza.songs.devpersia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host that Android would be: it launches the app's launcher activity, creates and runs each
 * service the app starts or binds (an IntentService's work queue included), and delivers posted
 * work and broadcasts until nothing is left to do. AsyncTasks run their work at once; MediaPlayer
 * is Robolectric's stand-in, which takes every source as a track of TRACK_MILLIS.
 */
final class AppHost {
	static final int TRACK_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	AppHost() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// The screen binds the player with its START intent and the cache with the cache's START.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(null));
		Intent cache = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
	}

	/**
	 * Starts the app as the launcher does, and lets it settle.
	 */
	ActivityController<Audio509762> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio509762> controller = Robolectric.buildActivity(Audio509762.class, launcher).setup();
		pump();
		return controller;
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Runs posted work and started services until the app is idle.
	 */
	void pump() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// Robolectric lists bind requests among the started services; a bind (the START
			// actions) does not start a service.
			if (intent.getAction() == null || !intent.getAction().endsWith(".action.START")) {
				run(intent);
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	private void run(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(cls);
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				Field field = IntentService.class.getDeclaredField("mServiceLooper");
				field.setAccessible(true);
				shadowOf((Looper) field.get(service)).idle();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
