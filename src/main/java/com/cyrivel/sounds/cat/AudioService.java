/*
 * Plays one Playlist's tracks with a single MediaPlayer, driven by action intents and by playlists
 * that the playlist manager hands over through static calls. Each track start releases the old
 * player, then takes the source as an asset under the playlist's folder, as a downloaded copy from
 * the shared cache map, or as the URI itself, and prepares it asynchronously; onPrepared starts it
 * and onCompletion advances by the playlist's rules. Every state change is broadcast locally
 * together with the position.
 */
package com.cyrivel.sounds.cat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Service that plays the items of its Playlist with MediaPlayer and reports its state by local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * STOPPED always follows a release, PREPARING lasts from prepareAsync until onPrepared, and
	 * PAUSED is set only after player.pause.
	 */
	public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

	private static final String EXTRA = "com.cyrivel.sounds.cat.extra.";
	private static final String BROADCAST = "com.cyrivel.sounds.cat.broadcast.";
	/** The running instance of each service class, for the static calls of the playlist manager. */
	private static final Map<Class<?>, AudioService> running = new HashMap<>();

	public int playlistOrigin;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private State state = State.STOPPED;
	private AudioItem currentItem;
	/**
	 * Set by setResumeOnLoad and used up when a matching playlist arrives while nothing is playing
	 * or preparing.
	 */
	private boolean resumeOnLoad;
	/**
	 * startAt is a millisecond seek for the next onPrepared and is reset to 0 once applied;
	 * playerType is echoed in every STATE_CHANGED.
	 */
	private int startAt, playerType;
	/**
	 * A PLAY request for another playlist is held here until takePlaylist sees that id.
	 */
	private String pendingPlaylistId;
	private int pendingTrack = -1;

	protected String getActionPrefix() {
		return "com.cyrivel.sounds.cat.audio.action.";
	}

	public String getPlayAction() { return getActionPrefix() + "PLAY"; }
	public String getPauseAction() { return getActionPrefix() + "PAUSE"; }
	public String getStopAction() { return getActionPrefix() + "STOP"; }
	public String getPreviousAction() { return getActionPrefix() + "PREVIOUS"; }
	public String getNextAction() { return getActionPrefix() + "NEXT"; }

	@Override
	public void onCreate() {
		super.onCreate();
		running.put(getClass(), this);
	}

	@Override
	public void onDestroy() {
		release();
		if (running.get(getClass()) == this) {
			running.remove(getClass());
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an intent with no action does nothing, and START_NOT_STICKY keeps the
		// system from restarting the service with a null intent.
		if (action == null) {
			return START_NOT_STICKY;
		}
		// The extra is optional; without it the last player type is kept.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Not our playlist: have it loaded; playlistLoaded then plays the track.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				// With no load intent the request stays held until some delivered playlist has
				// that id.
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						sendError("Unable to load the playlist " + playlistId);
					}
				}
			} else {
				play(index);
			}
		} else if (action.equals(getPauseAction())) {
			// Pause acts only while PLAYING, so a pause during PREPARING is ignored.
			if (state == State.PLAYING) {
				player.pause();
				setState(State.PAUSED);
			}
		} else if (action.equals(getStopAction())) {
			stopPlayback();
		} else if (action.equals(getPreviousAction())) {
			// Previous and next go through the playlist's selection rules and start the selected
			// track only when the select call returns true.
			if (playlist != null && playlist.selectPrevious()) {
				startTrack(playlist.getSelectedIndex());
			}
		} else if (action.equals(getNextAction())) {
			if (playlist != null && playlist.selectNext(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getSelectedIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays a track, resuming it when it is the paused one. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Resuming keeps the player and its position only when it is paused on the same normalized
		// source; otherwise the track starts over.
		if (state == State.PAUSED && AudioItem.same(playlist.getItem(index), currentItem)) {
			playlist.setSelectedIndex(index);
			player.start();
			setState(State.PLAYING);
		} else {
			startTrack(index);
		}
	}

	private void startTrack(int index) {
		// Releasing first means at most one player exists at a time.
		release();
		playlist.setSelectedIndex(index);
		currentItem = playlist.getItem(index);
		// These go out before the new player exists, so anyone asking meanwhile sees the old state
		// with a position of -1 until PREPARING is set.
		sendBroadcast("TRACK_CHANGED");
		sendBroadcast("NOW_PLAYING_TEXT_CHANGED");
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset sources are relative to the playlist's folder in the app's assets, and the
				// descriptor is closed right after setDataSource.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.source);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (isCachedFile(currentItem)) {
				// A remote item with a downloaded copy plays from the file in the cache folder
				// instead of the network.
				player.setDataSource(AudioCacheService.getMap("audio_cache.dat").getFilePath(currentItem.source));
			} else {
				player.setDataSource(this, Uri.parse(currentItem.source));
			}
			player.prepareAsync();
			setState(State.PREPARING);
		} catch (Exception e) {
			release();
			setState(State.STOPPED);
			sendError("Unable to play " + currentItem.source + ": " + e.getMessage());
		}
	}

	/** Whether a remote item's downloaded copy is in the shared cache, to play it from there. */
	private static boolean isCachedFile(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		// Needs a registered shared map, a cached record and the file still on disk, so a record
		// whose file was removed falls back to the network.
		return item.isRemote() && map != null && map.isCached(item.source)
				&& new File(map.getFilePath(item.source)).exists();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A resume position set by takePlaylist is applied once, then cleared so later tracks
		// start at 0.
		if (startAt > 0) {
			mp.seekTo(startAt);
			startAt = 0;
		}
		mp.start();
		setState(State.PLAYING);
	}

	/** A sound's end: the playlist picks the next one by the repeat mode, or none (OFF). */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When selectNext returns false, playback stops and the player is released.
		if (playlist != null && playlist.selectNext(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack(playlist.getSelectedIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		setState(State.STOPPED);
		sendError("Playback failed (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void stopPlayback() {
		release();
		setState(State.STOPPED);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// Each change sends STATE_CHANGED with the state and player type, then POSITION_CHANGED,
		// where the -1 of no player is sent as 0.
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getCurrentPosition(), 0));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendBroadcast(String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(name));
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Called by the playlist manager on its worker thread. */
	public static void playlistLoaded(Playlist loaded) {
		deliver(loaded);
	}

	/** Called by the playlist manager on its worker thread. */
	public static void playlistExpanded(Playlist expanded) {
		deliver(expanded);
	}

	private static void deliver(final Playlist newPlaylist) {
		// Posting to the main looper makes takePlaylist run on the main thread, where
		// onStartCommand also runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Iterates over an array copy of the running services, so a change to the map
				// during a call cannot disturb the loop.
				for (AudioService service : running.values().toArray(new AudioService[0])) {
					service.takePlaylist(newPlaylist);
				}
			}
		});
	}

	private void takePlaylist(Playlist newPlaylist) {
		// A held request wins: the delivered playlist replaces the current one and the held track
		// plays, resuming it when it is paused on that source.
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			play(pendingTrack);
		} else if (playlist != null && playlist.isSameAs(newPlaylist)) {
			// On a reload of the same playlist the old selection carries over when it is still in
			// range, so the new copy keeps its place in the list.
			int selected = playlist.getSelectedIndex();
			if (newPlaylist.isValidIndex(selected)) {
				newPlaylist.setSelectedIndex(selected);
			}
			playlist = newPlaylist;
			if (resumeOnLoad && state != State.PLAYING && state != State.PREPARING) {
				resumeOnLoad = false;
				// When paused, the existing player resumes; when stopped, the selected track
				// restarts at the playlist's stored position, so 30000 seeks 30 s in once
				// prepared.
				if (state == State.PAUSED) {
					play(selected);
				} else if (playlist.isValidIndex(selected)) {
					startAt = playlist.position;
					startTrack(selected);
				}
			}
		}
	}

	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
	public void setResumeOnLoad(boolean resume) { resumeOnLoad = resume; }

	public boolean isPlaying() { return state == State.PLAYING || state == State.PREPARING; }
	public boolean isPaused() { return state == State.PAUSED; }
	public boolean isStopped() { return state == State.STOPPED; }
	/** Playing a remote source. */
	public boolean isStreaming() { return isPlaying() && currentItem != null && currentItem.isRemote(); }
	public boolean hasCurrentTrack() { return currentItem != null; }
	public AudioItem getCurrentItem() { return currentItem; }

	/** Ms into the loaded track, -1 with nothing loaded. */
	public int getCurrentPosition() {
		if (player == null) {
			return -1;
		}
		// While PREPARING the player has no position yet, so 0 is reported.
		return state == State.PREPARING ? 0 : player.getCurrentPosition();
	}

	/** Ms into the current track: the player's, else the playlist's stored one. */
	public int getPlaylistPosition() {
		int position = getCurrentPosition();
		// A loaded player's position wins; with no player it is the playlist's stored position, or
		// 0 when there is no playlist either.
		return position >= 0 || playlist == null ? Math.max(position, 0) : playlist.position;
	}

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
				? currentItem.title : getString(R.string.no_track);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Stored in both places, so the mode still applies while no playlist is loaded.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
