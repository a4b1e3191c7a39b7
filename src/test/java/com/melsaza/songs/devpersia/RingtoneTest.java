/*
 * Drives the launched screen's track context menu to make a track the ringtone, notification or
 * alarm sound, or to share it, and checks the files copied to public storage and the defaults that
 * RingtoneManager reports. Each test builds a row's context menu, picks an entry by its group id
 * (1 ringtone, 2 notification, 3 alarm, 4 share, as the assertions show) and pumps the host. When
 * storage is not yet granted, answerStorage plays the framework's part in the screen's permission
 * request. Tests that need a stream or a remote file reach the screen's private playlist by
 * reflection and replace rows before selecting them.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The one permission these tests grant, and the one answerStorage expects as the first entry
	 * of the request.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private AppHost host;
	/**
	 * setUp runs before each test, so every test gets a freshly launched screen.
	 */
	private Audio509762 a;

	@Before
	public void setUp() {
		// Set before launch, so external storage reads as mounted for the screen and for the
		// public directories that assertDefault reads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
		a = host.launch().get();
	}

	/** Builds the context menu of the row as a long press would. */
	private ContextMenu menu(int position) {
		// Child 0 of the recycler holds the row views, so position indexes the rows as laid out,
		// and only rows on screen can be reached.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((ViewGroup) a.recyclerView.getChildAt(0)).getChildAt(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Only the group id is matched, and the first item in that group is taken; the row position
	 * decides which track it acts on. The test fails if the menu lacks the group, as group 1 does
	 * on a device without telephony.
	 */
	private void select(int group, int position) {
		ContextMenu m = menu(position);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(m.getItem(i));
				host.pump();
				return;
			}
		}
		fail("no entry of group " + group);
	}

	/** Answers the screen's storage permission request as the framework would. */
	private void answerStorage(int requestCode, int result) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so this check also
		// consumes the permission screen's intent. Later checks for started activities therefore
		// see only what the screen starts after it.
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertEquals(STORAGE, request.requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
		if (result == PackageManager.PERMISSION_GRANTED) {
			// The grant goes in before the callback, so the shadow's permission state agrees with
			// the result that is passed in.
			shadowOf(host.app).grantPermissions(STORAGE);
		}
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
		host.pump();
	}

	/**
	 * The copied file exists and the default of the type points at it (Robolectric's media store
	 * takes no file paths, so the service hands on the file's own URI).
	 */
	private void assertDefault(int type, String dir, String name) {
		File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		// Both the bundled WAVs and the 4096-byte body served in the remote test are over 1000
		// bytes, so the threshold tells a real copy from an empty file.
		assertTrue(file + " copied", file.length() > 1000);
		assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
	}

	/**
	 * Returns the screen's own Playlist object, so setting its items before select makes that row
	 * position stand for the new item.
	 */
	private Playlist playlist() throws Exception {
		Field f = Audio509762.class.getDeclaredField("playlist");
		f.setAccessible(true);
		return (Playlist) f.get(a);
	}

	@Test
	public void bundledTrackBecomesNotificationThenAlarmSound() {
		// Storage is not granted yet, so the notification entry leads to a permission request with
		// code 2, which is granted here.
		select(2, 0);
		answerStorage(2, PackageManager.PERMISSION_GRANTED);
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav");
		// Storage is granted now: the alarm entry (request type 3) sets tone type 4 at once.
		select(3, 1);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track2.wav");
	}

	@Test
	public void ringtoneIsOfferedAndSetOnlyWithTelephony() {
		// GSM makes the ringtone entry (group 1) appear; storage is granted up front because
		// select answers no permission request.
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(host.app).grantPermissions(STORAGE);
		select(1, 2);
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track3.wav");

		// Once the phone type is NONE, the rebuilt menu drops group 1 while keeping the
		// notification, alarm and share entries.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenu m = menu(0);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < m.size(); i++) {
			groups.add(m.getItem(i).getGroupId());
		}
		assertFalse(groups.contains(1));
		assertTrue(groups.contains(2) && groups.contains(3) && groups.contains(4));
	}

	@Test
	public void decliningEitherPermissionSetsNothing() {
		select(2, 0);
		answerStorage(2, PackageManager.PERMISSION_DENIED);
		// A denied request starts no service and leaves the notification default unset.
		assertNull(shadowOf(host.app).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		// Without WRITE_SETTINGS the screen first asks to open the settings screen.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Storage is still denied here. Declining the settings prompt starts no activity, because
		// the earlier permission intent was already consumed, and it copies no file and sets no
		// alarm.
		select(3, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").exists());
	}

	@Test
	public void liveStreamIsRefusedWithToast() throws Exception {
		playlist().items.set(0, new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Type.STREAM));
		// Storage is granted first, so the toast can come only from the item being a stream.
		shadowOf(host.app).grantPermissions(STORAGE);
		select(2, 0);
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareEntrySendsListeningToText() {
		// Row 1 is "Second Wind"; sharing needs no permission, and the text is "Listening to "
		// plus the title.
		select(4, 1);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Second Wind", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void remoteTrackIsFetchedAndAFailedFetchBroadcastsError() throws Exception {
		// Port 0 takes a free port. Only /tone.mp3 has a handler, so /missing.mp3 gets
		// HttpServer's 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = new byte[4096];
		server.createContext("/tone.mp3", x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Collects local broadcasts in arrival order. The default category lets broadcasts that
		// carry it still match the filter.
		List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			playlist().items.set(0, new AudioItem(base + "/tone.mp3", "Tone", "", AudioItem.Type.AUDIO));
			playlist().items.set(1, new AudioItem(base + "/missing.mp3", "Gone", "", AudioItem.Type.AUDIO));
			shadowOf(host.app).grantPermissions(STORAGE);
			select(2, 0);
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.mp3");
			// Captured so the failed second fetch can be shown to leave the earlier default
			// unchanged.
			Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
			select(2, 1);
			assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.mp3").exists());
			assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
			// One success for row 0 followed by one error for row 1, in that order and nothing
			// else.
			assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), actions);
		} finally {
			// In finally, so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
