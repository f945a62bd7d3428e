/*
 * Robolectric tests of context group 6, which shows a progress dialog and then a dialog of a
 * sound's track information. A local HttpServer on a free port serves /7.html with a
 * comma-separated status page and counts its requests; live streams added to the playlist point at
 * that server, so the info the app fetches comes from it. Tags for assets and remote files come
 * from ShadowMediaMetadataRetriever, keyed by a DataSource. tearDown stops the server and resets
 * DataSource so a test's file-descriptor transform does not reach the next test.
 */
package com.cyrivel.sounds.cat;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Context group 6 shows a sound's track information. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	private HttpServer server;
	/**
	 * Counts page requests so tests can check a stream is not asked twice or at all.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's thread reads it while a test may replace it. Traced through
	 * the assertions: 12 listeners, 30 peak, 100 maximum, 9 unique, 128 kbps, and everything after
	 * the sixth comma is the song, comma included; the 1 goes with the "Stream is online" line.
	 */
	private volatile String page = "<html><body>12,1,30,100,9,128,Tom, Cat - Meow Mix</body></html>";
	private Audio142795 activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which stream and the remote test read back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			// The exact body length is sent, so the response needs no chunking.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AndroidHost.install();
		activity = AndroidHost.launch().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataSource.reset();
	}

	private int add(String source, String type) {
		Playlist playlist = Audio142795_PlaylistManager.getCurrentPlaylist();
		playlist.items.add(new AudioItem("Radio", source, "", type));
		return playlist.size() - 1;
	}

	private String stream() {
		// The server answers only /7.html, so the info the tests see comes from a request for that
		// page, not from /stream itself.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private Dialog info(int index) {
		activity.onContextItemSelected(new RoboMenu(activity).add(6, index, 0, "Info"));
		AndroidHost.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden views read as null, so an assertion of null means the section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsSongAndListeners() {
		Dialog dialog = info(add(stream(), "live_stream"));
		// The title text is the sound's title, a blank line, then the song from the page.
		assertEquals("Radio" + NL + NL + "Tom, Cat - Meow Mix", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals(null, text(dialog, R.id.description_text));
	}

	@Test
	public void streamThatGaveNoInfoIsNotAskedAgain() {
		// A page with no data leaves just the title, and a second open must not request the page
		// again: the count stays at 1.
		page = "<html><body>Not here</body></html>";
		int radio = add(stream(), "live_stream");
		assertEquals("Radio", text(info(radio), R.id.title_text));
		Dialog dialog = info(radio);
		assertTrue(dialog.isShowing());
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void eachSoundShowsItsOwnInfo() {
		Dialog dialog = info(add(stream(), "live_stream"));
		assertEquals("Radio" + NL + NL + "Tom, Cat - Meow Mix", text(dialog, R.id.title_text));
		dialog.dismiss();
		// After the stream, a plain sound shows its own title and no stream section, so nothing
		// carries over between sounds.
		dialog = info(1);
		assertEquals("Purr", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// The transform turns an opened file descriptor into "asset@" plus its start offset, so
		// tags stored under the same string match what the app opens for meow.wav.
		long offset = activity.getAssets().openFd("sounds/meow.wav").getStartOffset();
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meow");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tom");
		Dialog dialog = info(0);
		assertEquals("Meow" + NL + NL + "Tom - Meow", text(dialog, R.id.title_text));
		assertEquals("A friendly meow", text(dialog, R.id.description_text));
	}

	@Test
	public void remoteSoundShowsItsTags() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/purr.mp3";
		// A remote sound's tags are keyed by its URL.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Purr");
		Dialog dialog = info(add(url, "remote"));
		assertEquals("Radio" + NL + NL + "Purr", text(dialog, R.id.title_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() {
		// There is no idle here, so the latest dialog is still the progress dialog; cancelling it
		// before the task runs leaves zero requests and no second dialog.
		activity.onContextItemSelected(new RoboMenu(activity).add(6, add(stream(), "live_stream"), 0, "Info"));
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		AndroidHost.idle();
		assertEquals(0, requests.get());
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void assetThatCannotBeOpenedClosesTheProgressDialog() {
		// The latest dialog is the closed progress dialog, so it has no title view.
		Dialog dialog = info(add("missing.wav", "asset"));
		assertFalse(dialog.isShowing());
		assertEquals(null, dialog.findViewById(R.id.title_text));
	}

	@Test
	public void silentServerGivesTheTitleAlone() {
		String source = stream();
		// With the server stopped the request fails, leaving the title alone and no stream
		// section.
		server.stop(0);
		Dialog dialog = info(add(source, "live_stream"));
		assertTrue(dialog.isShowing());
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}
}
