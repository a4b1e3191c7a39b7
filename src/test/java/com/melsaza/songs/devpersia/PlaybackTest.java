/*
 * Drives playback through the screen and the AudioService that AppHost starts. Each helper
 * performs a click or a menu choice and then pumps, so the service and the screen are in step
 * before the assertions run. Time moves on the main Looper's clock; playToEnd goes just past
 * AppHost.TRACK_MILLIS so that a track completes. Later tests call the service directly, put
 * missing or remote tracks into the playlist, and use ShadowMediaPlayer to record and fail each
 * player the service creates.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Playing tracks from the screen through AudioService: tapping a track, the controls, the seek
 * bar, the blinking time while paused, the end of a track, sharing; then the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private ActivityController<Audio509762> controller;
	private Audio509762 a;
	private AudioService service;

	@Before
	public void launch() {
		host = new AppHost();
		controller = host.launch();
		a = controller.get();
		service = host.service(AudioService.class);
	}

	/**
	 * The recycler's first child holds the rows, and row counts the playlist from 0.
	 */
	private void tap(int row) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performClick();
		host.pump();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.pump();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the clock run to the end of the playing track. */
	private void playToEnd() {
		// Ten milliseconds past the track's length, so the completion fires instead of landing
		// exactly at the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 10));
		host.pump();
	}

	private void assertPlaying(String title) {
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
		// The title must also reach the screen, and while playing only the pause button may be
		// shown.
		assertEquals(title, text(R.id.track_title));
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysIt() {
		tap(1);
		assertPlaying("Second Wind");
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// The seek bar's range is the track's length in milliseconds, and the total time is shown
		// as 0:02.
		assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
		assertTrue(seekBar.isEnabled());
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertFalse(service.isStreaming());
	}

	@Test
	public void theControlsActOnTheService() {
		tap(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// After 700 ms of simulated play, the paused position is at least 700, and resuming must
		// not go back before it.
		int position = service.getCurrentPosition();
		assertTrue(position >= 700);
		click(R.id.play);
		assertPlaying("First Light");
		assertTrue(service.getCurrentPosition() >= position);
		click(R.id.next);
		assertPlaying("Second Wind");
		click(R.id.prev);
		assertPlaying("First Light");
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
		// The stop button rewinds: the screen shows 0:00 and the service reports -1 as its
		// position. The track is kept, since play resumes First Light.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(-1, service.getCurrentPosition());
		click(R.id.play);
		assertPlaying("First Light");
		// Stop from the options menu, unlike the button, leaves no current item.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// Calls the listener as a user's drag would, with fromUser true. 1500 ms is shown as 0:01,
		// in whole seconds only.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.pump();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals(1500, seekBar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void theTimeBlinksWhilePaused() {
		tap(0);
		click(R.id.pause);
		View time = a.findViewById(R.id.time_current);
		// While paused, each 500 ms step toggles the time's visibility: hidden, shown, hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		// Resuming shows the time at once, and it then stays shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theEndOfATrackPlaysTheNextByTheRepeatMode() {
		tap(0);
		// With repeat off, the end of a track moves on to the next.
		playToEnd();
		assertPlaying("Second Wind");
		menu(R.id.repeat_mode_single);
		// Under single repeat the same track starts over from near 0.
		playToEnd();
		assertPlaying("Second Wind");
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.getCurrentPosition() < 100);
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		tap(2);
		menu(R.id.share);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Third Rain", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theEndOfTheListStopsUnderOffAndWrapsUnderAll() {
		tap(2);
		playToEnd();
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
		// At the end of the last track with repeat off, playback stops and the now-playing text is
		// empty.
		assertEquals("", service.getNowPlayingText());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tap(2);
		playToEnd();
		assertPlaying("First Light");
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		// A file that does not exist: playback fails, and the screen shows the error string with
		// the track's title.
		service.getPlaylist().items.set(1, new AudioItem("missing.wav", "Lost", "", AudioItem.Type.AUDIO));
		tap(1);
		assertTrue(service.isStopped());
		assertEquals(a.getString(R.string.error_playing_track, "Lost"), text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void aRemoteTrackStreamsWithRetriesUnlessItsDownloadIsCached() throws Exception {
		String uri = "http://127.0.0.1:9/far.mp3";
		service.getPlaylist().items.set(1, new AudioItem(uri, "Far", "", AudioItem.Type.AUDIO));
		ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of every MediaPlayer created from here on, in the order they are
		// created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		tap(1);
		assertPlaying("Far");
		assertTrue(service.isStreaming());
		assertEquals(DataSource.toDataSource(uri), players.get(0).getDataSource());
		// Fails each player in turn. The first two errors each lead to a new player and the third
		// does not, so the count goes 2, 3, 3, as min(i + 1, 3) expects. The service then stops
		// and shows the error title.
		for (int i = 1; i <= 3; i++) {
			players.get(i - 1).invokeErrorListener(1, 0);
			host.pump();
			assertEquals(Math.min(i + 1, 3), players.size());
		}
		assertTrue(service.isStopped());
		assertEquals(a.getString(R.string.error_playing_track, "Far"), text(R.id.track_title));

		// A kept entry with an existing file in the app's cache map makes the same URI play from
		// that file, on a fourth player.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		File file = new File(cache.createItemPath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		cache.setItemPath(uri, file.getPath());
		cache.setItemKeep(uri, true);
		tap(1);
		assertPlaying("Far");
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(file.getPath()), players.get(3).getDataSource());
	}

	@Test
	public void aRunningServiceTakesTheExpandedCopyOfItsPlaylist() throws Exception {
		tap(0);
		// The remote lists were out of reach at the start; Refresh finds them.
		String songs = a.getResources().getStringArray(R.array.Audio509762_track_files)[3];
		try (ContentServer server = new ContentServer(new File("stubs/content"), new URL(songs).getPort())) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			// The pause, stop and pump happen inside the try, so the server is still up while that
			// work runs.
			controller.pause().stop();
			host.pump();
		}
		// The running service now holds the six-track expanded list and is still on its first
		// track. That track's end leads to Second Wind.
		assertEquals(6, service.getPlaylist().getCount());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		playToEnd();
		assertEquals("Second Wind", service.getNowPlayingText());
	}

	@Test
	public void aRequestForAnotherPlaylistWaitsForItsPlaylist() throws Exception {
		// Builds and saves a two-track playlist with id other. The play intent asks for index 1 of
		// it and carries a PendingIntent that loads it.
		Playlist.Expander expander = new Playlist.Expander("other", "other");
		expander.setTracks(new String[] {"track3.wav", "track1.wav"}, new String[] {"Other A", "Other B"}, null, null);
		new Playlist.Loader(expander.build()).save(a, "other.json");
		Intent load = Audio509762_PlaylistManager.createLoadIntent(a, "other.json");
		Intent play = new Intent(service.getPlayAction(), null, a, AudioService.class)
				.putExtra("com.melsaza.songs.devpersia.extra.TRACK_INDEX", 1)
				.putExtra("com.melsaza.songs.devpersia.extra.PLAYLIST_ID", "other")
				.putExtra("com.melsaza.songs.devpersia.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(a, 7, load, PendingIntent.FLAG_IMMUTABLE));
		// The service cannot play yet: it stays stopped and fires the load intent. After the pump
		// it holds the other playlist and plays Other B.
		service.onStartCommand(play, 0, 99);
		assertTrue(service.isStopped());
		assertEquals(load.getAction(), shadowOf(a.getApplication()).peekNextStartedService().getAction());
		host.pump();
		assertEquals("other", service.getPlaylist().id);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Other B", service.getNowPlayingText());
	}
}
