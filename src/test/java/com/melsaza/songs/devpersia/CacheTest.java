/*
 * Drives the audio cache end to end. Each test starts the app through AppHost, points the first
 * playlist track at a route of a local HttpServer, and picks entries from the first row's context
 * menu by group id. host.pump() then runs the started services and queued work, and the assertions
 * read AudioCacheService, the files on disk and the map file CACHE. restart() tears the activity
 * and the service down and starts again, showing that the map is read back from its file. The last
 * two tests use AudioCacheMap directly, without the app.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache from the screen's context menu, with a server on this machine serving a
 * remote first track; then the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Name of the map file the app's cache saves to. OLD_CACHE is a second map file that the app
	 * merges into CACHE and then deletes at start, as the merge test shows.
	 */
	private static final String CACHE = "audio_cache.dat";
	private static final String OLD_CACHE = "Audio509762_cache.dat";
	/**
	 * Released once the first 512-byte chunk of /slow.wav has been sent. The cancel test waits on
	 * it so that it cancels mid-transfer; later countDown calls have no effect.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private byte[] wav;
	private String base;
	private AppHost host;
	private ActivityController<Audio509762> controller;
	private Audio509762 a;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process has no registered maps.
		AudioCacheService.registerCache(CACHE, null);
		AudioCacheService.registerCache(OLD_CACHE, null);
		// The served body and the expected file contents are the same bytes, so a download can be
		// compared with them byte for byte.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("track1.wav")) {
			wav = in.readAllBytes();
		}
		// Port 0 lets the system pick a free port, and base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track1.wav", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/wav");
			x.sendResponseHeaders(200, wav.length);
			x.getResponseBody().write(wav);
			x.close();
		});
		// Sends the file slowly, so a download is still running when it is cancelled.
		server.createContext("/slow.wav", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/wav");
			x.sendResponseHeaders(200, wav.length);
			try (OutputStream out = x.getResponseBody()) {
				// Each 512-byte chunk is followed by a 20 ms pause. A 51,200-byte file, for
				// example, would go out as 100 chunks over about two seconds.
				for (int i = 0; i < wav.length; i += 512) {
					out.write(wav, i, Math.min(512, wav.length - i));
					out.flush();
					slowStarted.countDown();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// The client went away.
			}
		});
		// Serves an HTML body with type text/html under a .wav path, for the refused-type test.
		// The length 4 is that of "<p/>".
		server.createContext("/page.wav", x -> {
			x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			x.sendResponseHeaders(200, 4);
			x.getResponseBody().write("<p/>".getBytes());
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Starts the app and makes its first track the remote file path of the server. */
	private String start(String path) throws Exception {
		// Each call makes a new AppHost, so after restart() the fields refer to the new process's
		// activity and services.
		host = new AppHost();
		controller = host.launch();
		a = controller.get();
		String uri = base + path;
		// Replaces only the first slot; the other tracks stay as the app loaded them.
		playlist().items.set(0, new AudioItem(uri, "Remote", "", AudioItem.Type.AUDIO));
		return uri;
	}

	private Playlist playlist() throws ReflectiveOperationException {
		// The playlist is a private field of the activity, read by reflection. Setting items on it
		// changes the activity's own list, which the menu entries then act on.
		Field f = Audio509762.class.getDeclaredField("playlist");
		f.setAccessible(true);
		return (Playlist) f.get(a);
	}

	/** Ends the process as Android would (the unbound cache service is destroyed) and starts it anew. */
	private AudioCacheService restart() throws Exception {
		// The activity goes through pause, stop and destroy before the cache service's onDestroy.
		// The pump then lets any work queued by these steps finish before the registry is cleared.
		controller.pause().stop().destroy();
		cache().onDestroy();
		host.pump();
		// Dropping the registered map makes the next start read CACHE back from its file instead
		// of reusing the map in memory.
		AudioCacheService.registerCache(CACHE, null);
		start("/track1.wav");
		return cache();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/** The groups of the first row's context menu, as a long press builds it. */
	private List<Integer> groups() {
		// createContextMenu on the row's first child fills the same menu that a long press would
		// build.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((ViewGroup) a.recyclerView.getChildAt(0)).getChildAt(0).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Chooses the first row's context menu entry of the group. */
	private void choose(int group, boolean pump) {
		// With pump false, the started download service is left for the caller to run by hand.
		// Only the first entry of the group is chosen. If no entry has that group, the failure
		// lists the groups that are present.
		ContextMenu menu = new ContextMenuBuilder(a);
		((ViewGroup) a.recyclerView.getChildAt(0)).getChildAt(0).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				a.onContextItemSelected(menu.getItem(i));
				if (pump) {
					host.pump();
				}
				return;
			}
		}
		fail("no entry of group " + group + " in " + groups());
	}

	@Test
	public void downloadKeepsTheFileAndTheMapOutlivesARestart() throws Exception {
		String uri = start("/track1.wav");
		// Group 12 starts a download. Once the file is cached, the menu offers 19, which deletes
		// it, and no longer offers 12.
		assertTrue(groups().contains(12));
		choose(12, true);
		AudioCacheService service = cache();
		assertTrue(service.isItemCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		String path = service.getItemPath(uri);
		// The cached file takes the last segment of the URI as its name inside the cache
		// directory.
		assertEquals(new File(service.getCacheDirectory(), "track1.wav").getPath(), path);
		assertArrayEquals(wav, Files.readAllBytes(new File(path).toPath()));
		assertTrue(a.getFileStreamPath(CACHE).exists());
		assertTrue(groups().contains(19));
		assertFalse(groups().contains(12));

		// After the restart the map is read from CACHE and gives the same path as before.
		service = restart();
		assertTrue(service.isItemCached(uri));
		assertEquals(path, service.getItemPath(uri));
	}

	@Test
	public void aRequestForACachedTrackStartsNoDownloadAndTheNextDownloadIsSaved() throws Exception {
		String first = start("/track1.wav");
		choose(12, true);
		// A download picked from a menu opened before the track was cached.
		a.onContextItemSelected(new RoboMenu(a).add(12, 0, 0, "Download"));
		host.pump();
		String second = base + "/track1.wav?second";
		playlist().items.set(1, new AudioItem(second, "Second", "", AudioItem.Type.AUDIO));
		// The item id 1 matches the playlist slot that was set on the line above.
		a.onContextItemSelected(new RoboMenu(a).add(12, 1, 0, "Download"));
		host.pump();
		// Once both requests are done, the cache service has left the foreground.
		assertTrue(shadowOf(cache()).isForegroundStopped());
		AudioCacheMap saved = AudioCacheLoader.load(a, CACHE);
		assertTrue(saved.isItemCached(first));
		assertTrue(saved.isItemCached(second));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileThenRewinds() throws Exception {
		String uri = start("/track1.wav");
		// Group 11 downloads and then plays. The player reads the cached file, so it reports that
		// it is not streaming.
		choose(11, true);
		assertTrue(cache().isItemCached(uri));
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());

		// The position and the priority are moved away from their defaults, so group 18 can be
		// seen to reset both to zero. Groups 16 and 17 are offered with 18 once the track is
		// cached.
		player.seekTo(1500);
		cache().setItemPriority(uri, 5);
		assertTrue(groups().containsAll(List.of(16, 17, 18)));
		choose(18, true);
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, cache().getItem(uri).priority);
	}

	@Test
	public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
		String uri = start("/slow.wav");
		// No pump here: the download intent stays queued, so the test can start FileDownloader
		// itself and cancel while /slow.wav is still sending.
		choose(12, false);
		Intent download = shadowOf(host.app).getNextStartedService();
		host.service(FileDownloader.class).onStartCommand(download, 0, 1);
		// Waits up to ten seconds for the first chunk. Only then is the download known to be
		// mid-transfer, and group 13 cancels it.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		assertTrue(groups().contains(13));
		choose(13, true);
		AudioCacheService service = cache();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(service.isItemCached(uri));
		// The map still knows the path, but the partial file has been removed, and group 12 is
		// offered again.
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertTrue(groups().contains(12));
	}

	@Test
	public void aRefusedTypeIsAnErrorWithNoFile() throws Exception {
		String uri = start("/page.wav");
		choose(12, true);
		// The text/html reply leaves the item in ERROR, with no file and no cached entry.
		assertEquals(CacheItem.Status.ERROR, cache().getItem(uri).status);
		assertFalse(cache().isItemCached(uri));
		assertFalse(new File(cache().getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedCopy() throws Exception {
		String uri = start("/track1.wav");
		choose(12, true);
		String path = cache().getItemPath(uri);
		// Group 19 deletes the file and clears the entry's cached state, after which group 11 is
		// offered again.
		choose(19, true);
		assertFalse(new File(path).exists());
		assertFalse(cache().isItemCached(uri));
		assertTrue(groups().contains(11));
	}

	@Test
	public void theOldCacheIsMergedIntoTheNewOneAndDeleted() throws Exception {
		String uri = "http://127.0.0.1:9/old.wav";
		// A map with room for 10 entries, holding one kept and downloaded entry whose file is
		// written by hand. It is saved under OLD_CACHE before the app starts.
		AudioCacheMap old = new AudioCacheMap(10, null);
		File file = new File(old.createItemPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), wav);
		old.setItemPath(uri, file.getPath());
		old.setItemKeep(uri, true);
		old.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.save(RuntimeEnvironment.getApplication(), OLD_CACHE, old);

		start("/track1.wav");
		// The start merged OLD_CACHE into the current map and deleted its file. After a restart
		// the entry is found in CACHE with its original path.
		assertFalse(a.getFileStreamPath(OLD_CACHE).exists());
		assertTrue(cache().isItemCached(uri));
		AudioCacheService service = restart();
		assertTrue(a.getFileStreamPath(CACHE).exists());
		assertTrue(service.isItemCached(uri));
		assertEquals(file.getPath(), service.getItemPath(uri));
	}

	@Test
	public void aDownloadForACacheThatIsNotCurrentIsStoredInItsFile() throws Exception {
		start("/track1.wav");
		List<String> downloaded = new ArrayList<>();
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloaded.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			}
		}, filter);
		// Sends the downloader's completion broadcast for a map file other than CACHE.
		Intent done = new Intent("com.melsaza.songs.devpersia.FileDownloader.broadcast.DOWNLOADED");
		done.putExtra(AudioCacheService.EXTRA_FROM_URI, "http://h/x.wav");
		done.putExtra(AudioCacheService.EXTRA_TO_PATH, "/c/x.wav");
		done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.dat");
		LocalBroadcastManager.getInstance(a).sendBroadcast(done);
		// The entry lands in other.dat, not in the current map, and BROADCAST_DOWNLOADED is sent
		// once with the source URI.
		host.pump();
		AudioCacheMap other = AudioCacheLoader.load(a, "other.dat");
		assertTrue(other.isItemCached("http://h/x.wav"));
		assertEquals("/c/x.wav", other.getItemPath("http://h/x.wav"));
		assertFalse(cache().hasItem("http://h/x.wav"));
		assertEquals(List.of("http://h/x.wav"), downloaded);
	}

	@Test
	public void cacheSyncMarksAnItemWhoseFileIsGoneAsNotCached() throws Exception {
		String uri = start("/track1.wav");
		choose(12, true);
		// The file is gone, but the map still says the item is cached. Only the pause, stop,
		// restart and resume cycle followed by a pump brings the map in line with the disk.
		assertTrue(new File(cache().getItemPath(uri)).delete());
		assertTrue(cache().isItemCached(uri));
		controller.pause().stop().restart().resume();
		host.pump();
		assertFalse(cache().isItemCached(uri));
	}

	@Test
	public void theMapDropsTheLowestIdleItemsPastItsSizeAndReportsChanges() throws Exception {
		List<String> events = new ArrayList<>();
		// The map has room for two entries. The deleter callback and statusListener both write to
		// events, so the order between them is checked too.
		AudioCacheMap map = new AudioCacheMap(2, (from, to, ok) -> events.add("deleted " + from + " " + ok));
		map.statusListener = (uri, status) -> events.add(uri + " " + status);
		File[] files = new File[3];
		String[] uris = {"http://h/a.wav", "http://h/b.wav", "http://h/c.wav"};
		CacheItem.Status[] states = {CacheItem.Status.DOWNLOADED, CacheItem.Status.PLAYING, CacheItem.Status.DOWNLOADED};
		for (int i = 0; i < 3; i++) {
			files[i] = new File(map.createItemPath(uris[i]));
			files[i].getParentFile().mkdirs();
			assertTrue(files[i].createNewFile());
			map.setItemPath(uris[i], files[i].getPath());
			// b has the lowest priority but plays; c is the newest.
			map.setItemPriorityAndStatus(uris[i], new int[] {1, 0, 0}[i], states[i]);
		}
		assertFalse(map.hasItem(uris[0]));
		assertFalse(files[0].exists());
		assertTrue(files[1].exists() && files[2].exists());
		// When c arrives there are three entries. a, neither playing nor the newest, is removed
		// with its file, and the deleter reports this with ok true before c's own status event.
		assertEquals(List.of(uris[0] + " DOWNLOADED", uris[1] + " PLAYING", "deleted " + uris[0] + " true",
				uris[2] + " DOWNLOADED"), events);

		events.clear();
		map.setItemKeep(uris[1], true);
		// Setting keep twice reports only one event, which carries b's current status.
		map.setItemKeep(uris[1], true);
		assertEquals(List.of(uris[1] + " PLAYING"), events);
		// A taken name is made unique.
		assertEquals("b-1.wav", new File(map.createItemPath(uris[1])).getName());
	}

	@Test
	public void mergeAddsEntriesButKeepsAKeptOne() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemPath("k", "/x/k.wav");
		map.setItemKeep("k", true);
		// n exists only through its status and has no path.
		map.setItemStatus("n", CacheItem.Status.STOPPED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemStatus("k", CacheItem.Status.QUEUED);
		other.setItemStatus("n", CacheItem.Status.ERROR);
		other.setItemKeep("o", true);
		// The merge keeps k's own path and cached state despite other's QUEUED entry. It lets
		// other's ERROR replace n's STOPPED, and it adds other's kept entry o.
		map.merge(other);
		assertTrue(map.isItemCached("k"));
		assertEquals("/x/k.wav", map.getItemPath("k"));
		assertEquals(CacheItem.Status.ERROR, map.getStatus("n"));
		assertTrue(map.isItemCached("o"));
		// For a key with no entry, the path is made from the key itself under the cache directory.
		assertEquals(new File(map.getCacheDirectory(), "k.wav").getPath(), map.getItemPath("k.wav"));
	}
}
