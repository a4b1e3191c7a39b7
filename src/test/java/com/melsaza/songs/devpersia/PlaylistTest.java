/*
 * Checks the track list as the screen shows it, the shuffle and repeat modes and how they carry
 * over between launches, and the playlist manager service reached through intents and local
 * broadcasts. send() carries each manager request: it registers for the manager's five broadcasts,
 * starts the service with a filename and a maximum age, pumps, and returns what arrived. It also
 * records in seen the manager's status at each broadcast. The later tests use Playlist and its
 * Expander directly, against a local HTTP server or in memory, to check how advance and previous
 * follow the repeat and shuffle modes.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The track list on the screen, its modes, the playlist manager's saved and expanded playlist, and
 * the rules by which a playlist moves from track to track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * PM is the prefix of the manager's actions and broadcasts, and EXTRA that of its extras. FILE
	 * is the playlist file the app saves to.
	 */
	private static final String PM = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.";
	private static final String EXTRA = "com.melsaza.songs.devpersia.PlaylistManager.extra.";
	private static final String FILE = "Audio509762_playlist.json";

	/**
	 * JUnit makes a new instance for each test, so each test has its own host.
	 */
	private final AppHost host = new AppHost();

	private static ViewGroup rows(Audio509762 a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static PlaylistAdapter adapter(Audio509762 a) {
		return (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * Returns the index of the one activated row, or -1 if there is none. A second activated row
	 * fails the test.
	 */
	private static int marked(Audio509762 a) {
		int found = -1;
		for (int i = 0; i < rows(a).getChildCount(); i++) {
			if (rows(a).getChildAt(i).isActivated()) {
				assertEquals("one marked row", -1, found);
				found = i;
			}
		}
		return found;
	}

	/**
	 * Three local tracks, A, B and C, built without fetching anything.
	 */
	private static Playlist placeholder(Context context) {
		Playlist.Expander e = new Playlist.Expander(context);
		e.name = "Audio509762/playlist_0";
		e.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, null, null);
		return e.build();
	}

	@Test
	public void listShowsThePlaceholderTracks() {
		Audio509762 a = host.launch().get();
		String[] titles = a.getResources().getStringArray(R.array.Audio509762_track_titles);
		String[] descriptions = a.getResources().getStringArray(R.array.Audio509762_track_descriptions);
		assertEquals(3, rows(a).getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(rows(a).getChildAt(i), R.id.item_title));
			assertEquals(descriptions[i], text(rows(a).getChildAt(i), R.id.item_description));
		}
		// No row is marked before a track has been chosen.
		assertEquals(-1, marked(a));
		// The remote lists are left out while no content server runs; the bundled tracks stay.
		assertTrue(Playlist.isExpandable(a));
		// A long press opens the row's context menu, headed by the track's title.
		assertTrue(rows(a).getChildAt(1).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertEquals(titles[1], shadowOf(menu).getTitle().toString());
		// The first entry of the long-press menu is the track info entry.
		assertEquals(a.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void nextAndPreviousMoveTheMarkedTrack() {
		Audio509762 a = host.launch().get();
		View next = a.findViewById(R.id.next);
		View prev = a.findViewById(R.id.prev);
		// With no row marked, the first Next marks row 0.
		next.performClick();
		host.pump();
		assertEquals(0, marked(a));
		next.performClick();
		next.performClick();
		host.pump();
		assertEquals(2, marked(a));
		next.performClick(); // repeat is off: the last track stays
		host.pump();
		assertEquals(2, marked(a));
		prev.performClick();
		host.pump();
		// Previous steps back one row.
		assertEquals(1, marked(a));
	}

	@Test
	public void modeButtonsAndMenusChangeTheModesAndKeepThem() {
		Audio509762 a = host.launch().get();
		a.findViewById(R.id.indicator_shuffle).performClick();
		// The first shuffle press turns shuffle on, and the first repeat press repeats the current
		// song.
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// A new start of the screen reads the modes back: the buttons go on from them.
		Audio509762 b = host.launch().get();
		// The new screen starts from the one-song mode the first screen left, so the next press
		// moves to all songs. Shuffle, left on, now turns off.
		b.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(b.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(b.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// The menus set single repeat and shuffle on. The next screen reads these back, so its
		// presses again lead to all songs and to shuffle off.
		assertTrue(b.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
		b.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		Audio509762 c = host.launch().get();
		c.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(c.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(c.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	/** The manager's status as each broadcast arrived. */
	private final List<PlaylistStatus> seen = new ArrayList<>();

	/** Runs one request to the manager as the screen sends it; returns the broadcasts it made. */
	private List<Intent> send(String action, String filename, long maxAge) {
		final List<Intent> got = new ArrayList<>();
		seen.clear();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
				// The status is read inside the receiver, so it is the one in force as that
				// broadcast arrives.
				seen.add(Audio509762_PlaylistManager.getStatus(host.app));
			}
		};
		// Listens for all five outcomes, since one request can yield several broadcasts, as the
		// missing-playlist test shows.
		IntentFilter f = new IntentFilter();
		for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			f.addAction(PM + "broadcast." + s);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(r, f);
		Intent i = new Intent(PM + "action." + action, null, host.app, Audio509762_PlaylistManager.class);
		i.putExtra(EXTRA + "FILENAME", filename);
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		// The pump runs the service and delivers its broadcasts before the receiver is removed.
		host.app.startService(i);
		host.pump();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(r);
		return got;
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void managerSavesAndLoadsThePlaylist() throws Exception {
		Application app = host.app;
		Audio509762 a = host.launch().get();
		// Every field that must survive the round trip is set away from its default: artist and
		// year, index 2, position 1500, and a shuffle order.
		Playlist p = placeholder(app);
		p.getItem(1).artist = "Artist";
		p.getItem(1).year = "1999";
		p.setCurrentIndex(2);
		p.position = 1500;
		p.shuffle();
		Audio509762_PlaylistManager.setCurrentPlaylist(p);
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", send("SAVE", FILE, 0).get(0).getAction());
		assertTrue(new File(app.getFilesDir(), FILE).isFile());

		// 86400000 ms is one day, and a file saved moments ago is fresh.
		Intent loaded = send("LOAD", FILE, 86400000L).get(0);
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, seen.get(0));
		Playlist back = Audio509762_PlaylistManager.getCurrentPlaylist();
		assertEquals(p.items, back.items);
		assertEquals(2, back.getCurrentIndex());
		assertEquals(1500, back.position);
		assertEquals(p.shuffleOrder, back.shuffleOrder);
		assertTrue(back.matches(p));
		// The screen took the loaded list.
		assertSame(back.getItem(0), adapter(a).getItem(0));
		assertEquals("A", text(rows(a).getChildAt(0), R.id.item_title));
		// The mark follows the saved current index, 2.
		assertEquals(2, marked(a));

		// Saved two days ago: stale for a day's max age, taken when the age is not checked.
		File file = new File(app.getFilesDir(), FILE);
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Moves savedAtMillis two days back, so a maximum age of one day finds the file stale.
		long old = System.currentTimeMillis() - 2 * 86400000L;
		json = json.replaceAll("\"savedAtMillis\":\\d+", "\"savedAtMillis\":" + old);
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		Intent stale = send("LOAD", FILE, 86400000L).get(0);
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", status(stale));
		// The same two-day-old content is written again, and with a maximum age of 0 it loads.
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", send("LOAD", FILE, 0).get(0).getAction());

		// Truncated JSON cannot be parsed and reports ERROR_LOADING. Once the file is removed, the
		// status is NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("ERROR_LOADING", status(send("LOAD", FILE, 0).get(0)));
		assertTrue(file.delete());
		assertEquals("NOT_FOUND", status(send("LOAD", FILE, 0).get(0)));
	}

	@Test
	public void missingPlaylistIsExpandedSavedAndShown() {
		Audio509762 a = host.launch().get();
		Audio509762_PlaylistManager.setCurrentPlaylist(null);
		// The start saved the expanded playlist. With the file gone, NOT_FOUND makes the screen
		// ask for the expansion, which is saved and broadcast.
		assertTrue(new File(a.getFilesDir(), FILE).delete());
		List<Intent> got = send("LOAD", FILE, 86400000L);
		// One LOAD yields three broadcasts in order: NOT_FOUND, EXPANDED and SAVED. Afterwards the
		// status is SAVED and the file exists again.
		assertEquals("NOT_FOUND", status(got.get(0)));
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(1).getAction());
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", got.get(2).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio509762_PlaylistManager.getStatus(a));
		assertTrue(new File(a.getFilesDir(), FILE).isFile());
		Playlist expanded = Audio509762_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.getCount());
		assertSame(expanded.getItem(2), adapter(a).getItem(2));
		assertEquals("Third Rain", text(rows(a).getChildAt(2), R.id.item_title));
	}

	@Test
	public void expanderFetchesRemotePlaylists() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// list.m3u holds one entry with an #EXTINF title and a relative path, a blank line,
			// and then an absolute URL with no title. radio.pls holds one titled entry. Every
			// other path gets a 404.
			String body = path.endsWith("list.m3u") ? "#EXTM3U\n#EXTINF:10,Song One\none.mp3\n\nhttp://127.0.0.1:1/two.mp3\n"
					: path.endsWith("radio.pls") ? "[playlist]\nFile1=http://127.0.0.1:1/live\nTitle1=Live One\nNumberOfEntries=1\n" : null;
			byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells HttpServer there is no body, which is the case for the 404.
			ex.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Playlist.Expander e = new Playlist.Expander("id", "name");
			// A currentIndex set before the expansion is carried into the built playlist.
			e.currentIndex = 1;
			Playlist p = e.expand(new String[] {base + "list.m3u", base + "gone.m3u", "track1.wav", base + "radio.pls"},
					new String[] {"List", "Gone", "Local", "Radio"}, new String[] {"d1", "d2", "d3", "d4"},
					new String[] {"audio", "audio", "audio", "stream"}).build();
			assertEquals(Playlist.Expander.State.DONE, e.state);
			List<String> uris = new ArrayList<>();
			List<String> titles = new ArrayList<>();
			for (AudioItem item : p.items) {
				uris.add(item.uri);
				titles.add(item.title);
			}
			// The two list entries replace List, and the relative one is resolved against the
			// list's URL. gone.m3u adds nothing, the local file stays as given, and the .pls entry
			// replaces Radio.
			assertEquals(Arrays.asList(base + "one.mp3", "http://127.0.0.1:1/two.mp3", "track1.wav", "http://127.0.0.1:1/live"), uris);
			// An entry without a title of its own takes the title of the list it came from. It
			// takes that list's description too, as item 1 shows.
			assertEquals(Arrays.asList("Song One", "List", "Local", "Live One"), titles);
			assertEquals("d1", p.getItem(1).description);
			// The stream type given for Radio is carried to its entry.
			assertTrue(p.getItem(3).type.isLiveStream());
			assertEquals(1, p.getCurrentIndex());
			assertEquals("id", p.id);

			Playlist.Expander failed = new Playlist.Expander("id", "name");
			// With every source unreachable, the build yields null and the state is FAILED.
			assertNull(failed.expand(new String[] {base + "gone.pls"}, null, null, null).build());
			assertEquals(Playlist.Expander.State.FAILED, failed.state);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = placeholder(host.app);
		// A read out of range returns null, and a new playlist has no current item.
		assertNull(p.getItem(3));
		assertNull(p.getCurrentItem());
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			p.repeatMode = mode;
			boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
			// At the last track, a manual advance wraps only under ALL_TRACKS and otherwise stays
			// put. A track's end under ONE_TRACK also returns true but keeps index 2.
			p.setCurrentIndex(2);
			assertEquals(wraps, p.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(mode.name(), wraps ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(2);
			boolean replays = mode == Playlist.RepeatMode.ONE_TRACK;
			assertEquals(wraps || replays, p.advance(Playlist.AdvanceReason.COMPLETED));
			assertEquals(mode.name(), wraps ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(0);
			// From the first track, previous wraps to 2 only under ALL_TRACKS.
			assertEquals(wraps, p.previous());
			assertEquals(mode.name(), wraps ? 2 : 0, p.getCurrentIndex());
			// Inside the list, a manual move and a track's end behave alike unless one track repeats.
			p.setCurrentIndex(1);
			assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
			// From the middle, a track's end moves to 2, except under ONE_TRACK, where it replays
			// 1. Previous then moves back one in every mode.
			assertEquals(mode.name(), replays ? 1 : 2, p.getCurrentIndex());
			assertTrue(p.previous());
			assertEquals(mode.name(), replays ? 0 : 1, p.getCurrentIndex());
		}
	}

	@Test
	public void shuffleOrderIsAPermutationThatNextFollows() {
		Playlist.Expander e = new Playlist.Expander(host.app);
		String[] files = new String[20];
		for (int i = 0; i < files.length; i++) {
			files[i] = "t" + i + ".wav";
		}
		// The file names serve as the titles too.
		e.setTracks(files, files, null, null);
		Playlist p = e.build();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffle();
		List<Integer> first = new ArrayList<>(p.shuffleOrder);
		// Twenty distinct indices, including 0, 5 and 19, make shuffleOrder a permutation of 0 to
		// 19.
		assertEquals(20, new HashSet<>(first).size());
		assertTrue(new HashSet<>(first).containsAll(Arrays.asList(0, 5, 19)));
		p.shuffle();
		assertFalse("a fresh order each time", first.equals(p.shuffleOrder));
		// Starting from the first shuffled index, twenty manual advances visit the order in turn.
		// The twentieth wraps to order[0], since 20 % 20 is 0.
		p.setCurrentIndex(p.shuffleOrder.get(0));
		for (int i = 1; i <= 20; i++) {
			assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals((int) p.shuffleOrder.get(i % 20), p.getCurrentIndex());
		}
		// Previous from order[0] goes back to order[19].
		assertTrue(p.previous());
		assertEquals((int) p.shuffleOrder.get(19), p.getCurrentIndex());
		assertNotNull(p.getCurrentItem());
	}
}
