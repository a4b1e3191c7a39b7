/*
 * Tests the track info entry of the context menu (group 6, item id the playlist index). The
 * progress dialog (id 3) gives way to the info dialog (id 2). Bundled tracks get their tags from
 * Robolectric's metadata retriever, keyed by each asset's offset in the package. Streams are given
 * a local HttpServer that answers /7.html and counts its requests. Fields are initialised per test
 * instance and cleaned up in @After. The status-line parser is also checked directly on sample
 * strings.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track context menu's track info: the tags of a bundled track, a live stream's Shoutcast
 * status from its server's /7.html (on 127.0.0.1), the failure paths and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The info texts are joined with the platform line separator, so the expected strings use it
	 * too.
	 */
	private static final String LS = System.getProperty("line.separator");

	private final AppHost host = new AppHost();
	/**
	 * JUnit creates a new instance for each test, so these initialisers give every test a fresh
	 * host and screen.
	 */
	private final Audio509762 a = host.launch().get();
	/**
	 * Counts /7.html hits; the handler runs on the server's thread, which is why it is atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * At most one server per test. A test that stops it itself sets it to null, so stop() does not
	 * stop it again.
	 */
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		// Resets the file-descriptor transform that assetSource installs, so it does not carry
		// into the next test.
		DataSource.reset();
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		// The tags are registered under the same "asset@offset" name that the transform gives the
		// retriever.
		String source = assetSource("track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Narrator");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		// Title and description come from the playlist item, and artist, album and year from the
		// tags; the status view stays hidden for a non-stream.
		trackInfo(0);

		assertEquals("First Light", text(R.id.title_text));
		assertEquals("The Narrator", text(R.id.artist_text));
		assertEquals("Placeholders", text(R.id.album_text));
		assertEquals("2024", text(R.id.year_text));
		assertEquals("A short spoken opener.", text(R.id.description_text));
		assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void untaggedTrackShowsTitleAndDescriptionAndUnreadableOneClosesWithAToast() throws Exception {
		trackInfo(1);
		assertEquals("Second Wind", text(R.id.title_text));
		assertEquals("A second short spoken piece.", text(R.id.description_text));
		assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
		// Dismissed so the next infoDialog check sees the dialog opened by the next request.
		infoDialog().dismiss();

		// When the retriever throws for track3, the progress dialog (3) is the last dialog shown,
		// and it is removed without the info dialog following.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource("track3.wav")),
				new IllegalArgumentException("unreadable"));
		trackInfo(2);
		assertNull(shadowOf(a).getDialogById(3));
		assertEquals(Integer.valueOf(3), shadowOf(a).getLastShownDialogId());
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamShowsTheServersStatus() throws Exception {
		// The fields of the status line are current 3, status 1, peak 9, max 50, unique 2 and
		// bitrate 128, and the rest is the song title with its commas kept. The title view shows
		// station, a blank line, then the song, and the listeners line shows current 3 and unique
		// 2.
		int index = addStream(serve(200, "<html><body>3,1,9,50,2,128,Band - Song, Part Two</body></html>"));

		trackInfo(index);

		assertEquals("Station" + LS + LS + "Band - Song, Part Two", text(R.id.title_text));
		assertEquals(a.getString(R.string.metadata_status_online) + LS
				+ a.getString(R.string.metadata_current_listeners, 3, 2) + LS
				+ a.getString(R.string.metadata_peak_listeners, 9) + LS
				+ a.getString(R.string.metadata_max_listeners, 50) + LS
				+ a.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
		assertEquals("A live station.", text(R.id.description_text));
	}

	@Test
	public void streamWithoutAStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
		// The body has no status line, so parse returns null; opening the same stream again sends
		// no second request.
		int index = addStream(serve(200, "<html><body>It works!</body></html>"));

		trackInfo(index);
		assertTitleAndDescriptionAlone();
		assertEquals(1, requests.get());

		infoDialog().dismiss();
		trackInfo(index);
		assertTitleAndDescriptionAlone();
		assertEquals(1, requests.get());
	}

	@Test
	public void httpErrorIsRememberedAndNoConnectionIsNot() throws Exception {
		// A 404 marks the stream URI as lastBadHtml. It is then cleared and the server stopped, so
		// the failed connection can be seen to leave no new mark.
		String uri = serve(404, "not here");
		int index = addStream(uri);
		trackInfo(index);
		assertTitleAndDescriptionAlone();
		assertEquals(uri, a.lastBadHtml);

		// Asked again with the server gone: the dialog still opens, and the stream is not marked bad.
		a.lastBadHtml = null;
		server.stop(0);
		server = null;
		infoDialog().dismiss();
		trackInfo(index);
		assertTitleAndDescriptionAlone();
		assertNull(a.lastBadHtml);
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		// asked opens once the request has reached the server, and answer holds the handler until
		// the test releases it, so the task is mid-request when the dialog is cancelled.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.countDown();
			await(answer);
			reply(exchange, 200, "3,1,9,50,2,128,Song");
		});
		server.start();
		int index = addStream("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// The task's work runs on a thread of its own here, so the dialog can be cancelled meanwhile.
		Thread[] worker = new Thread[1];
		// Each task runs on a new thread, kept in worker so the test can join it after releasing
		// the server.
		ShadowPausedAsyncTask.overrideExecutor(r -> (worker[0] = new Thread(r)).start());

		// This is what trackInfo sends, but without pumping, so the test can first wait for the
		// request.
		a.onContextItemSelected(new RoboMenu(a).add(6, index, 0, "Track info"));
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		Dialog progress = shadowOf(a).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog);
		// Cancel and pump, then let the server answer and the task finish; the last pump runs what
		// the finished task posts. Afterwards no info dialog exists and the task reference is
		// cleared.
		progress.cancel();
		host.pump();
		answer.countDown();
		worker[0].join(10000);
		host.pump();

		assertFalse(progress.isShowing());
		assertNull(shadowOf(a).getDialogById(2));
		assertFalse(a.showingTrackInfo);
		assertNull(a.trackInfoTask);
	}

	@Test
	public void statusLineParse() {
		// Markup around the body is stripped. Seven comma-separated fields are needed, the first
		// six numeric, and commas after the sixth stay in the title. Six fields, a non-number or
		// an empty string give null, while an empty seventh field gives an empty title.
		ShoutcastInfo info = UrlMetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,0,40,100,7,64,A, B, C</body></html>");
		assertEquals(12, info.currentListeners);
		assertEquals(0, info.streamStatus);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("A, B, C", info.getSongTitle());
		assertEquals("", UrlMetadataTask.parse("1,1,1,1,1,1,").getSongTitle());
		assertNull(UrlMetadataTask.parse("<body>1,1,9,50,2,128</body>"));
		assertNull(UrlMetadataTask.parse("<body>1,1,nine,50,2,128,Song</body>"));
		assertNull(UrlMetadataTask.parse(""));
	}

	/** The retriever's source name for a bundled asset, keyed by its offset in the app's package. */
	private String assetSource(String name) throws java.io.IOException {
		// Maps any descriptor to "asset@" plus its start offset, the same form returned here, so
		// retriever lookups match the registrations.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		try (AssetFileDescriptor asset = a.getAssets().openFd(name)) {
			return "asset@" + asset.getStartOffset();
		}
	}

	private void trackInfo(int index) {
		// Group 6 is track info; the item id carries the playlist index.
		a.onContextItemSelected(new RoboMenu(a).add(6, index, 0, "Track info"));
		host.pump();
	}

	/** The info dialog (2), shown after the progress dialog (3) went. */
	private Dialog infoDialog() {
		// Asserts the progress dialog is gone and the info dialog was the last one shown before
		// returning it.
		assertNull(shadowOf(a).getDialogById(3));
		assertEquals(Integer.valueOf(2), shadowOf(a).getLastShownDialogId());
		Dialog dialog = shadowOf(a).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String text(int id) {
		TextView view = infoDialog().findViewById(id);
		// Reading a hidden view fails the test, so every text call also checks visibility.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private void assertTitleAndDescriptionAlone() {
		assertEquals("Station", text(R.id.title_text));
		assertEquals("A live station.", text(R.id.description_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			assertEquals(View.GONE, infoDialog().findViewById(id).getVisibility());
		}
	}

	/** Puts a live stream at the end of the screen's playlist; returns its index. */
	private int addStream(String uri) throws ReflectiveOperationException {
		Field field = Audio509762.class.getDeclaredField("playlist");
		field.setAccessible(true);
		Playlist playlist = (Playlist) field.get(a);
		playlist.items.add(new AudioItem(uri, "Station", "A live station.", AudioItem.Type.STREAM));
		return playlist.items.size() - 1;
	}

	/** Starts a server whose /7.html answers with the code and body; returns its stream URI. */
	private String serve(int code, String body) throws Exception {
		// Port 0 takes a free port; /7.html is the only path with a handler, and the returned URI
		// is the server's root.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			reply(exchange, code, body);
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is given in UTF-8 bytes, not characters.
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			// Bounded wait so a stuck test cannot hang the server thread; an interrupt is recorded
			// again on the thread.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
