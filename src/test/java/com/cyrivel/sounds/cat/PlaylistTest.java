/*
 * Tests Audio142795_PlaylistManager through the screen and by sending it intents, recording its
 * local broadcasts as an action name plus status. It then checks Playlist's selection moves, its
 * identity and FileStore round trips, and AudioItem's source comparison, directly. setUp registers
 * the recorder before any launch, so the broadcasts from the first start are heard. The h800dp
 * qualifier keeps every row laid out, so shown can read every title from the RecyclerView's
 * children.
 */
package com.cyrivel.sounds.cat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The playlist manager's jobs as the screen runs them, then Playlist's and AudioItem's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough to show every sound
public class PlaylistTest {
	/**
	 * Start of the manager's action and broadcast names; the recorder cuts it off, together with
	 * "broadcast.", to keep only the event name.
	 */
	private static final String PREFIX = "com.cyrivel.sounds.cat.Audio142795.PlaylistManager.";
	private static final String EXTRA = "com.cyrivel.sounds.cat.PlaylistManager.extra.";
	private static final String FILE = "Audio142795_playlist.json";
	private static final List<String> SOUNDS = Arrays.asList("Meow", "Purr", "Hiss", "Kitten");
	private final Context app = RuntimeEnvironment.getApplication();
	/** The manager's broadcasts as they arrive, each with the status it carries. */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// PREFIX.length() + 10 also skips the ten characters of "broadcast.", so an ERROR
			// broadcast with status ERROR_LOADING is recorded as "ERROR:ERROR_LOADING".
			heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
		}
	};
	private ActivityController<Audio142795> screen;

	@Before
	public void setUp() {
		AndroidHost.install();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	private Audio142795 launch() {
		screen = AndroidHost.launch();
		return screen.get();
	}

	private static List<String> shown(Audio142795 activity) {
		List<String> titles = new ArrayList<>();
		RecyclerView list = activity.recyclerView;
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	private void send(String action, String fileName) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio142795_PlaylistManager.class);
		// A null fileName sends no FILENAME extra, which the manager reports as ERROR_LOADING.
		app.startService(fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent);
	}

	/**
	 * Reads the file straight from disk, so asserts see what the manager wrote, not the screen's
	 * playlist in memory.
	 */
	private Playlist saved() throws Exception {
		Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, FILE);
		return new Playlist(store, app);
	}

	/**
	 * Each file name also serves as the title and description, and every type is asset; no files
	 * gives an empty playlist.
	 */
	private static Playlist playlist(String id, String owner, String... files) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.id = id;
		builder.ownerClassName = owner;
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		builder.setTracks(files, files, files, types);
		return builder.build();
	}

	@Test
	public void firstStartFillsThePlaylistFromTheResourcesAndSavesIt() throws Exception {
		Audio142795 activity = launch();
		// With no saved file, loading reports NOT_FOUND, the manager fills the playlist from the
		// app's resources, and only then saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SOUNDS, shown(activity));
		assertEquals(4, saved().size());
	}

	@Test
	public void laterStartLoadsAFreshPlaylistAndRefillsAStaleOne() throws Exception {
		// A fresh file with the screen's playlist id loads as it is: one row instead of the four
		// resource sounds.
		new Playlist.FileStore(playlist("Audio142795/playlist_0", null, "Saved purr")).save(app, FILE);
		Audio142795 activity = launch();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(Arrays.asList("Saved purr"), shown(activity));

		heard.clear();
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moving savedAtMillis two days back makes the same file STALE, so it is filled again from
		// the resources.
		json.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		send("LOAD", FILE);
		AndroidHost.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(SOUNDS, shown(activity));

		heard.clear();
		send("LOAD", null);
		AndroidHost.idle();
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), heard);

		// A file that cannot be read as a playlist is an error, not a load that never ends.
		heard.clear();
		// Unparseable JSON is reported as NOT_LOADED with ERROR_LOADING and then filled again, the
		// same path a missing or stale file takes.
		Files.write(file.toPath(), "{no json".getBytes("UTF-8"));
		send("LOAD", FILE);
		AndroidHost.idle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
	}

	@Test
	public void refreshShowsItsProgressUntilThePlaylistIsExpanded() {
		Audio142795 activity = launch();
		// Playing row 1 first gives the refresh a selection to keep.
		activity.recyclerView.getChildAt(1).performClick();
		AndroidHost.idle();
		heard.clear();
		Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The refresh item's action view stays expanded while the manager works and collapses once
		// idle has run the expand and the save.
		assertTrue(refresh.isActionViewExpanded());
		AndroidHost.idle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// The playing sound stays selected, in the screen and in the service.
		SoundboardService service = AndroidHost.service(SoundboardService.class);
		View row = activity.recyclerView.findViewHolderForAdapterPosition(1).itemView;
		assertEquals(0xFFBBDEFB, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(1, service.getPlaylist().getSelectedIndex());
		// Pause and then play must resume Purr, and next must reach Hiss, so the service holds the
		// refreshed list in the same order.
		activity.findViewById(R.id.pause).performClick();
		activity.findViewById(R.id.play).performClick();
		AndroidHost.idle();
		assertTrue(service.isPlaying());
		assertEquals("Purr", service.getCurrentItem().title);
		activity.findViewById(R.id.next).performClick();
		AndroidHost.idle();
		assertEquals("Hiss", service.getCurrentItem().title);
	}

	@Test
	public void leavingSavesTheSelectionAndFailedSavesAndCancelledLoadsAreReported() throws Exception {
		Audio142795 activity = launch();
		activity.recyclerView.getChildAt(2).performClick();
		AndroidHost.idle();
		heard.clear();
		screen.pause().stop();
		AndroidHost.idle();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
		assertEquals(2, saved().getSelectedIndex());

		heard.clear();
		// With no current playlist there is nothing to save, so SAVE reports ERROR_SAVING.
		Audio142795_PlaylistManager.setCurrentPlaylist(null);
		send("SAVE", FILE);
		AndroidHost.idle();
		send("LOAD", FILE);
		// Sent before idling, so CANCEL reaches the manager while the LOAD is still pending, and
		// it reports CANCELLED_LOADING.
		send("CANCEL", null);
		AndroidHost.idle();
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:CANCELLED_LOADING"), heard);
	}

	@Test
	public void selectionMovesAtBothEndsByTheRepeatMode() {
		Playlist p = playlist("p", null, "a", "b", "c");
		// In every mode, previous from 0 wraps to 2 and a manual next from 2 wraps to 0; only a
		// track ending on the last row depends on the mode: OFF refuses, ONE_TRACK stays on 2 and
		// ALL_TRACKS wraps to 0.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			p.repeatMode = mode;
			p.setSelectedIndex(0);
			assertTrue(p.selectPrevious());
			assertEquals(2, p.getSelectedIndex());
			assertTrue(p.selectNext(Playlist.AdvanceReason.MANUAL));
			assertEquals(0, p.getSelectedIndex());
			p.setSelectedIndex(2);
			assertEquals(mode != Playlist.RepeatMode.OFF, p.selectNext(Playlist.AdvanceReason.TRACK_ENDED));
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, p.getSelectedIndex());
		}
		// With nothing to select, both moves return false.
		Playlist empty = playlist("e", null);
		assertFalse(empty.selectPrevious());
		assertFalse(empty.selectNext(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void isSameAsComparesIdAndOwnerOnly() {
		Playlist p = playlist("p", "Owner", "a");
		assertTrue(p.isSameAs(playlist("p", "Owner", "b", "c")));
		assertFalse(p.isSameAs(playlist("p", "Other", "a")));
		assertFalse(p.isSameAs(playlist("q", "Owner", "a")));
		assertFalse(p.isSameAs(null));
	}

	@Test
	public void fileStoreKeepsEveryField() throws Exception {
		Playlist p = playlist("p", "Owner", "a.wav", "http://cats.org/live");
		p.name = "n";
		p.title = "t";
		p.url = "u";
		p.origin = 3;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.sortOrder = Playlist.SortOrder.MANUAL;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.shuffle = true;
		p.currentTrack = 1;
		p.position = 1234;
		AudioItem item = p.getItem(1);
		item.track = "2";
		item.album = "Cats";
		item.artist = "Tom";
		item.resource = AudioItem.Resource.LIVE_STREAM;
		long before = System.currentTimeMillis();
		new Playlist.FileStore(p).save(app, FILE);
		Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, FILE);
		assertEquals(Playlist.FileStore.State.FINISHED, store.state);
		// savedAtMillis must be set at save time, between the two clock readings.
		assertTrue(store.savedAtMillis >= before && store.savedAtMillis <= System.currentTimeMillis());
		Playlist loaded = new Playlist(store, app);
		// Compares every public non-static Playlist field by reflection, so a new public field
		// that FileStore does not keep fails this test.
		for (Field field : Playlist.class.getFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				assertEquals(field.getName(), field.get(p), field.get(loaded));
			}
		}

		// The same store object is reused, and a failed load sets its state to FAILED.
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{no json".getBytes("UTF-8"));
		store.load(app, "bad.json");
		assertEquals(Playlist.FileStore.State.FAILED, store.state);
	}

	@Test
	public void sourcesCompareNormalized() {
		// Normalizing trims spaces and lowercases the scheme and host, but keeps the case of the
		// path.
		assertEquals("http://cats.org/Meow.mp3", AudioItem.normalize(" HTTP://Cats.ORG/Meow.mp3 "));
		assertEquals("meow.wav", AudioItem.normalize("meow.wav "));
		// same compares normalized sources only: title and type may differ but the path's case may
		// not; none() never matches even itself, and null never matches.
		AudioItem remote = new AudioItem("Meow", "http://cats.org/Meow.mp3", null, "remote");
		assertTrue(AudioItem.same(remote, new AudioItem(null, "HTTP://CATS.org/Meow.mp3", null, null)));
		assertFalse(AudioItem.same(remote, new AudioItem("Meow", "http://cats.org/meow.mp3", null, "remote")));
		assertFalse(AudioItem.same(AudioItem.none(), AudioItem.none()));
		assertFalse(AudioItem.same(remote, null));
	}
}
