/*
 * Drives AudioCacheService through the soundboard's context menu against a local HttpServer, then
 * checks AudioCacheMap directly. setUp starts the server on a free port and writes a two-track
 * playlist pointing at it. It also writes an old cache file holding one downloaded record, records
 * the cache's local broadcasts by their last name part and launches the screen. Paths starting
 * with /page answer HTML and all others answer the fixed sound bytes, so one track downloads and
 * the other is refused. Each action runs through menu, which idles so downloads, saves and
 * broadcasts finish before the asserts.
 */
package com.cyrivel.sounds.cat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.cyrivel.sounds.cat.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cache's jobs through the screen and its services, a local server standing in for the remote host; then the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Served for every path except /page; tests compare downloaded files with it byte for byte.
	 */
	private static final byte[] SOUND = new byte[20000];
	private static final String OLD = "http://old.example/old.mp3";
	/**
	 * Counts every request the server answers, which shows that a cached sound is not fetched
	 * again.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private final List<String> events = new ArrayList<>();
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it; the
	 * handler sleeps this many ms after sending its headers.
	 */
	private volatile int delay;
	private HttpServer server;
	private Application app;
	private Audio142795 activity;

	@Before
	public void setUp() throws Exception {
		AndroidHost.install();
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; url() reads it back, so addresses always match
		// the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean html = exchange.getRequestURI().getPath().startsWith("/page");
			byte[] body = html ? "<html></html>".getBytes() : SOUND;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// Headers with the full length go out before the sleep, so with a delay a download is
			// under way and can be cancelled before the body arrives.
			exchange.sendResponseHeaders(200, body.length);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio142795/playlist_0";
		builder.ownerClassName = Audio142795.class.getName();
		builder.setTracks(new String[] {url("meow.mp3"), url("page.mp3")}, new String[] {"Meow", "Page"},
				new String[] {"", ""}, new String[] {"remote", "remote"});
		new Playlist.FileStore(builder.build()).save(app, "Audio142795_playlist.json");
		// A record saved under the app's own cache name; cacheIsMergedSavedAndLoaded checks that
		// it shows up in audio_cache.dat and that this file is gone.
		AudioCacheMap old = new AudioCacheMap(9, null);
		old.setFileName(OLD, "old.mp3");
		old.setStatus(OLD, DOWNLOADED);
		AudioCacheSaver.write(app, "Audio142795_cache.dat", old);
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "SAVED"}) {
			filter.addAction("com.cyrivel.sounds.cat.AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, for example DOWNLOADED, so tests compare
				// short names in arrival order.
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		activity = AndroidHost.launch().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadKeepsTheSoundAndRefusesHtml() throws Exception {
		menu(12, 0);
		assertEquals(DOWNLOADED, cache().getItem(url("meow.mp3")).status);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(cache().getFilePath(url("meow.mp3"))).toPath()));
		// Repeating the same action must not fetch again: requests stays at 1 and the cache
		// answers ALREADY_IN_CACHE.
		menu(12, 0);
		assertEquals(1, requests.get());
		assertEquals(Arrays.asList("DOWNLOADED", "SAVED", "ALREADY_IN_CACHE"), events);
		// A sound already in the cache starts no download and leaves the foreground.
		assertTrue(shadowOf(cache()).isForegroundStopped());
		// The /page track comes back with an HTML content type, so it ends in ERROR with no file
		// kept, yet the map is still saved.
		menu(12, 1);
		assertEquals(ERROR, cache().getItem(url("page.mp3")).status);
		assertFalse(new File(cache().getFilePath(url("page.mp3"))).exists());
		assertEquals("SAVED", events.get(events.size() - 1));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void rebindKeepsDownloadedFilesAndForgetsMissingOnes() {
		menu(12, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each onStop and onStart pair rebinds the screen to the cache service: the first keeps
		// the record because its file exists, and the second, after the file is deleted, resets it
		// to NONE.
		activity.onStop();
		activity.onStart();
		AndroidHost.idle();
		assertEquals(DOWNLOADED, cache().getItem(url("meow.mp3")).status);
		assertTrue(new File(cache().getFilePath(url("meow.mp3"))).delete());
		activity.onStop();
		activity.onStart();
		AndroidHost.idle();
		assertEquals(CacheItem.Status.NONE, cache().getItem(url("meow.mp3")).status);
	}

	@Test
	public void playDownloadsThenPlaysTheSound() {
		List<DataSource> played = new ArrayList<>();
		// Records each data source, which shows whether the player opened the downloaded path or
		// the address.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		menu(11, 0);
		AudioService player = AndroidHost.service(AudioService.class);
		assertEquals(DOWNLOADED, cache().getItem(url("meow.mp3")).status);
		assertTrue(player.isPlaying());
		assertEquals(url("meow.mp3"), player.getCurrentItem().source);
		// The downloaded copy plays, not the address.
		assertEquals(Arrays.asList(DataSource.toDataSource(cache().getFilePath(url("meow.mp3")))), played);
	}

	@Test
	public void cancelStopsARunningDownload() {
		delay = 500;
		// Not idled, so the download is still waiting on the server's 500 ms delay when the next
		// action runs.
		activity.onContextItemSelected(item(12, 0));
		menu(13, 0);
		assertEquals(CANCELLED, cache().getItem(url("meow.mp3")).status);
		assertFalse(new File(cache().getFilePath(url("meow.mp3"))).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetClearsThePosition() {
		menu(12, 0);
		File file = new File(cache().getFilePath(url("meow.mp3")));
		menu(19, 0);
		assertFalse(file.exists());
		assertEquals(READY, cache().getItem(url("meow.mp3")).status);
		assertTrue(events.contains("DELETED"));
		// Writes the position straight into the map, giving the next action a non-zero position to
		// reset.
		cache().currentMap.setPosition(url("meow.mp3"), 1500);
		menu(18, 0);
		assertEquals(0, cache().getItem(url("meow.mp3")).position);
	}

	@Test
	public void cacheIsMergedSavedAndLoaded() throws Exception {
		AudioCacheService cache = cache();
		// Opening the cache service has merged the old per-app file into audio_cache.dat and
		// removed it.
		assertTrue(AudioCacheService.getMap("audio_cache.dat").hasItem(OLD));
		assertFalse(app.getFileStreamPath("Audio142795_cache.dat").exists());
		menu(12, 0);
		cache.setPosition(url("meow.mp3"), 1500);
		AudioCacheMap before = cache.currentMap;
		// Saving and then loading replaces currentMap with a new object read from the file, so the
		// asserts below show what survived the round trip.
		start("SAVE_CACHE");
		start("LOAD_CACHE");
		assertNotSame(before, cache.currentMap);
		CacheItem item = cache.getItem(url("meow.mp3"));
		assertEquals(DOWNLOADED, item.status);
		assertEquals(before.getFileName(url("meow.mp3")), item.filename);
		assertEquals(1500, item.position);
		assertEquals(DOWNLOADED, cache.getItem(OLD).status);

		// A change made while a save runs is saved later, not taken as saved.
		String name = cache.currentFilename;
		cache.save(name);
		// Runs the saver's work directly on the test thread, so the save is written before the
		// change below; the short sleep puts that change at a later millisecond.
		AndroidHost.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(2);
		cache.currentMap.setStatus(url("page.mp3"), QUEUED);
		AndroidHost.idle();
		// onDestroy must write the pending change, so reading the file back must show QUEUED.
		cache.onDestroy();
		AndroidHost.idle();
		assertEquals(QUEUED, AudioCacheLoader.read(app, name).getStatus(url("page.mp3")));
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		// Not idled, so the download is still pending when switchTo moves the service to another
		// file, and the result must still reach audio_cache.dat.
		activity.onContextItemSelected(item(12, 0));
		cache().switchTo("other.dat", false);
		AndroidHost.idle();
		assertEquals(DOWNLOADED, AudioCacheLoader.read(app, "audio_cache.dat").getStatus(url("meow.mp3")));
		assertTrue(events.contains("DOWNLOADED"));
	}

	@Test
	public void mapDeletesTheOldestAutoDeletableFileBeyondItsSize() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Size 1, with a listener that records the key and the success flag, so "atrue" means a's
		// file was deleted successfully.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + ok));
		for (String key : new String[] {"b", "a"}) {
			// createFileName builds a name from the address; the last assert only needs it to end
			// in .mp3 despite the query.
			map.setFileName(key, map.createFileName("http://host/" + key + ".mp3?x=1"));
			File file = new File(map.getFilePath(key));
			file.getParentFile().mkdirs();
			// a is older (modified at 1000 against 2000), so when b becomes a second downloaded
			// auto-delete file, a is the one removed.
			assertTrue(file.createNewFile() && file.setLastModified(key.equals("a") ? 1000 : 2000));
			map.setAutoDelete(key, true);
			map.setStatus(key, DOWNLOADED);
		}
		assertEquals(Arrays.asList("atrue"), deleted);
		assertEquals(NONE, map.getStatus("a"));
		assertTrue(map.isCached("b") && map.getFileName("b").endsWith(".mp3"));
	}

	@Test
	public void mergeTakesOnlyTheRecordsThatTheMapLacks() {
		AudioCacheMap map = new AudioCacheMap(9, null);
		AudioCacheMap other = new AudioCacheMap(9, null);
		// For a key in both maps, merge keeps this map's record; keys found only in the other map
		// are added.
		map.setStatus("a", READY);
		other.setStatus("a", ERROR);
		other.setStatus("b", QUEUED);
		map.merge(other);
		assertEquals(READY, map.getStatus("a"));
		assertEquals(QUEUED, map.getStatus("b"));
	}

	private MenuItem item(int group, int index) {
		// The item id carries the row index and the group id selects the action, as
		// onContextItemSelected reads them.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	private void menu(int group, int index) {
		activity.onContextItemSelected(item(group, index));
		AndroidHost.idle();
	}

	private void start(String action) {
		// An explicit intent to AudioCacheService; AndroidHost.idle delivers it to the shared
		// instance.
		app.startService(new Intent("com.cyrivel.sounds.cat.AudioCache.action." + action, null, app, AudioCacheService.class));
		AndroidHost.idle();
	}

	private AudioCacheService cache() {
		return AndroidHost.service(AudioCacheService.class);
	}

	private String url(String name) {
		// Built from the live port, so every test's track addresses match the ones written into
		// the playlist in setUp.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
}
