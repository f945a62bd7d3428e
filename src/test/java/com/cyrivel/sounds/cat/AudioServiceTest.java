/*
 * Tests playback end to end. Each test launches the soundboard through AndroidHost and takes the
 * shared SoundboardService, then acts through rows, buttons, the context menu, lifecycle calls and
 * intents, idling after each so posted messages and started services finish. Every sound lasts 500
 * ms from AndroidHost's media info, so idling past 500 ms lets a sound end and the repeat mode
 * decide what comes next. assertPlaying ties the service's current item to the playlist's selected
 * row.
 */
package com.cyrivel.sounds.cat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Playback through the soundboard screen: SoundboardService and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private ActivityController<Audio142795> controller;
	private Audio142795 screen;
	private SoundboardService service;

	@Before
	public void launch() {
		AndroidHost.install();
		controller = AndroidHost.launch();
		screen = controller.get();
		service = AndroidHost.service(SoundboardService.class);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void tap(int row) {
		screen.onItemClicked(row);
		// The 10 ms clock step lets playback start before the asserts.
		AndroidHost.idleFor(10);
	}

	private void press(int id) {
		screen.findViewById(id).performClick();
		AndroidHost.idleFor(10);
	}

	private void context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		AndroidHost.idleFor(10);
	}

	private void assertPlaying(int row) {
		assertTrue(service.isPlaying());
		assertEquals(service.getPlaylist().getItem(row), service.getCurrentItem());
		assertEquals(row, service.getPlaylist().getSelectedIndex());
	}

	@Test
	public void tapPlaysTheSoundAndMarksItsRow() {
		// Clicks the row's own view, so the adapter's click wiring is covered and not only
		// onItemClicked.
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		AndroidHost.idleFor(10);
		assertPlaying(2);
		int color = ((ColorDrawable) list().findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor();
		assertEquals(0xFFBBDEFB, color);
	}

	@Test
	public void buttonsDriveTheService() {
		tap(0);
		press(R.id.pause);
		assertTrue(service.isPaused());
		press(R.id.play);
		assertPlaying(0);
		press(R.id.stop);
		assertTrue(service.isStopped());
		press(R.id.next);
		assertPlaying(1);
		press(R.id.prev);
		assertPlaying(0);
		// Another playlist active: next only moves the screen's selection.
		Playlist own = service.getPlaylist();
		press(R.id.stop);
		service.setPlaylist(new Playlist.Builder(screen).build());
		press(R.id.next);
		assertEquals(1, own.getSelectedIndex());
		assertTrue(service.isStopped());
		// No playlist yet (a new screen before its playlist loads): prev and next say so.
		screen = org.robolectric.Robolectric.buildActivity(Audio142795.class).setup().get();
		screen.findViewById(R.id.prev).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatModeCyclesAndIsFollowed() {
		press(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.cyrivel.sounds.cat.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// With ALL_TRACKS set, the end of row 3 wraps to row 0; 600 ms is past the 500 ms length
		// every sound has here.
		tap(3);
		AndroidHost.idleFor(600);
		assertPlaying(0);
	}

	@Test
	public void contextMenuPlaysPausesAndStops() {
		context(14, 1);
		assertPlaying(1);
		context(16, 0);
		assertTrue(service.isPlaying());
		context(16, 1);
		assertTrue(service.isPaused());
		context(15, 1);
		assertPlaying(1);
		context(17, 1);
		assertTrue(service.isStopped());
	}

	@Test
	public void leavingTheScreenStopsAndErrorsShow() {
		tap(0);
		// userLeaving and pause each stop playback in the service itself; resume comes before the
		// next tap.
		controller.userLeaving();
		AndroidHost.idle();
		assertTrue(service.isStopped());
		tap(0);
		controller.pause();
		AndroidHost.idle();
		assertTrue(service.isStopped());
		controller.resume();
		// Pointing the row at a missing file makes playback fail: the service stops and the title
		// view shows the bad source.
		service.getPlaylist().items.get(1).source = "missing.wav";
		tap(1);
		assertTrue(service.isStopped());
		String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
		assertTrue(title, title.contains("missing.wav"));
		tap(0);
		controller.destroy();
		AndroidHost.idle();
		assertTrue(service.isStopped());
	}

	@Test
	public void soundEndFollowsTheRepeatMode() {
		// With the repeat mode as launched, the end of the last row stops playback and row 3 stays
		// selected.
		tap(3);
		AndroidHost.idleFor(600);
		assertTrue(service.isStopped());
		assertEquals(3, service.getPlaylist().getSelectedIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		tap(3);
		AndroidHost.idleFor(600);
		assertPlaying(3);
		// The mode changes while row 3 plays again, so its next end wraps to row 0 instead of
		// repeating.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		AndroidHost.idleFor(600);
		assertPlaying(0);
	}

	@Test
	public void playAfterPauseResumes() {
		tap(1);
		AndroidHost.idleFor(300);
		press(R.id.pause);
		// Read right after pause, after at least 300 ms of playing; 1000 ms spent paused must not
		// move it back, so play resumes rather than restarts.
		int position = service.getCurrentPosition();
		assertTrue(position >= 300);
		AndroidHost.idleFor(1000);
		press(R.id.play);
		assertPlaying(1);
		assertTrue(service.getCurrentPosition() >= position);
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst() {
		// The intent targets AudioService, not SoundboardService, and carries a pending load
		// intent that lets the service load the saved playlist before playing track 2.
		AudioService audio = AndroidHost.service(AudioService.class);
		Intent play = new Intent(audio.getPlayAction(), null, screen, AudioService.class)
				.putExtra("com.cyrivel.sounds.cat.extra.TRACK_INDEX", 2)
				.putExtra("com.cyrivel.sounds.cat.extra.PLAYLIST_ID", "Audio142795/playlist_0")
				.putExtra("com.cyrivel.sounds.cat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1,
						Audio142795_PlaylistManager.createLoadIntent(screen, "Audio142795_playlist.json"), 0));
		screen.startService(play);
		AndroidHost.idle();
		assertTrue(audio.isPlaying());
		assertEquals(service.getPlaylist().getItem(2), audio.getCurrentItem());
	}

	@Test
	public void timeFormats() {
		// Partial seconds are dropped: 65400 ms is 65 s, giving "1:05", and 36123000 ms is 10 h 2
		// min 3 s.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("1:05", TimeFormat.format(65_400));
		assertEquals("59:59", TimeFormat.format(3_599_000));
		assertEquals("1:00:00", TimeFormat.format(3_600_000));
		assertEquals("10:02:03", TimeFormat.format(36_123_000));
	}
}
