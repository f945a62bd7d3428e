/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The playlist in use sits in a static field that
 * callers read and write through the static accessors; a successful load or expand replaces it,
 * and a save writes it to a file. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll progress with readStatus and the is*
 * helpers. A CANCEL intent is handled on the main thread by flagging the store and expander the
 * worker is using.
 */
package com.cyrivel.sounds.cat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142795_PlaylistManager extends IntentService {
	
	
	/**
	 * Shared across service instances and callers, and replaced from the worker thread by
	 * onPlaylistLoaded and onPlaylistExpanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Broadcasts copy this status's name, so it is set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The running job's store and expander are volatile because CANCEL reaches them from the main
	 * thread while the worker uses them.
	 */
	private volatile Playlist.FileStore playlistStore;
	private volatile Playlist.Expander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio142795_PlaylistManager() {
		super("Audio142795_PlaylistManager");
	}

	/**
	 * Reads the status last committed by setStatus. A missing key yields UNKNOWN, and the stored
	 * string must be a PlaylistStatus name, since valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper theContextWrapper) {
		final PlaylistStatus result;
		SharedPreferences sharedPrefs = theContextWrapper.getSharedPreferences("com.cyrivel.sounds.cat.Audio142795.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper theContextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(theContextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving; an expand can end in a
		// save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper theContextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(theContextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper theContextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(theContextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio142795_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist thePlaylist) {
		Audio142795_PlaylistManager.currentPlaylist = thePlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted. Intents without this extra fall back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context theContext, String theFileName) {
		final Intent intent;
		intent = new Intent("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.LOAD", null, theContext, Audio142795_PlaylistManager.class);
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME", theFileName);
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * The extra keys use the shorter com.cyrivel.sounds.cat.PlaylistManager.extra prefix, not this
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.cyrivel.sounds.cat.Audio142795.PlaylistManager.";
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus;
		saveStatus("STATUS", theStatus);
	}
	
	private void saveStatus(String theKey, PlaylistStatus theStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.cyrivel.sounds.cat.Audio142795.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(theKey, theStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because the worker thread is busy with the current job. The
		// intent still goes to super and is queued, but onHandleIntent has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag covers the job still in progress, since it is checked after the load
				// returns. Marking the store and cancelling the expander lets their running work
				// notice, and stopSelf then leads to onDestroy.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.FileStore.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The store is only marked cancelled when the service is not saving, so a save in progress
		// keeps its state.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.state == Playlist.FileStore.State.PENDING || playlistStore.state == Playlist.FileStore.State.RUNNING) {
				playlistStore.state = Playlist.FileStore.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// The status goes to LOADING first so pollers see progress. An empty or missing file
			// name fails at once with ERROR_LOADING.
			if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.LOAD".equals(action)) { 
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;

				long maxAgeMillisecs = intent.getLongExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancelled load neither
					// replaces currentPlaylist nor sends PLAYLIST_LOADED; it reports
					// CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							onPlaylistLoaded(fileName, playlist);
						} else {
							// loadPlaylist has already set the status, for example STALE or
							// NOT_FOUND, and onPlaylistNotLoaded sends it along.
							onPlaylistNotLoaded(fileName);
						}
					}
				}
			} else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio142795_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				Playlist loadedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId  = intent.getIntExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId  = intent.getIntExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName  = intent.getStringExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME");
					// A save after expanding needs the SAVE_AFTER_EXPANDING flag and a non-empty
					// file name. A missing name still passes this test and then ends in
					// ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist carries over the current track, position,
								// repeat and shuffle settings, and owner class.
								playlistExpander.currentTrack = playlist.currentTrack;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffle = playlist.shuffle;
								playlistExpander.position = playlist.position;
								loadedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over a null result, so cancellation is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (loadedPlaylist == null || (playlistExpander != null && playlistExpander.isCancelled())) {
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
						}
						broadcastError(null, playlistId);
					} else {
						// AudioService is told before onPlaylistExpanded replaces currentPlaylist.
						// The optional save runs last and sends its own SAVED or ERROR broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						expandedPlaylist = loadedPlaylist;
						if (expandedPlaylist != null) {
							onPlaylistExpanded(playlist.id, expandedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds now; a null playlist or file name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio142795_PlaylistManager.currentPlaylist;
				final String fileName  = intent.getStringExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
		}
	}
	
	/**
	 * Loads new playlist from persistent storage
	 * @param theFileName
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String theFileName, long theMaxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.FileStore();
		if (playlistStore != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, theFileName);
				// A cancelled or FAILED load returns null. A FAILED one sets ERROR_LOADING; a cancelled
				// one is reported as CANCELLED_LOADING by the caller.
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.FileStore.State.FAILED) {
					// Determine whether this is a stale playlist.
					long ageMillisecs = nowMillisecs - playlistStore.savedAtMillis;
					// A limit of 0 or less accepts any file; otherwise the age must lie between 0
					// and the limit. With the one-day default, a file saved an hour ago is FRESH,
					// while one saved two days ago, or stamped later than now, is STALE.
					if (theMaxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= theMaxAgeMillisecs)) {
						result = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.state == Playlist.FileStore.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// error starts true, so every path that does not complete a save ends in ERROR_SAVING and
		// an error broadcast. This covers a null playlist, an empty name and an IOException.
		boolean error = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.FileStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
					// fall through
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void onPlaylistLoaded(String theFileName, Playlist thePlaylist) {
		if (thePlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist
			// get the new playlist.
			Audio142795_PlaylistManager.currentPlaylist = thePlaylist;
			intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME", theFileName);
			intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void onPlaylistExpanded(String theLastKnownPlaylistId, Playlist thePlaylist) {
		if (thePlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio142795_PlaylistManager.currentPlaylist = thePlaylist;
			intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void onPlaylistNotLoaded(String theFileName) {
		Intent intent = new Intent();
		intent.setAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set during the load, so receivers can tell a stale file from a
		// missing or broken one.
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME", theFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String theFileName) {
		Intent intent = new Intent();
		intent.setAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME", theFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every failure and cancellation path uses this one action, and the STATUS extra tells them
	 * apart. The file name and playlist id are added only when known.
	 */
	private void broadcastError(String theFileName, String theLastKnownPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.STATUS", status.name());
		if (theFileName != null) {
			intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME", theFileName);
		}
		if (theLastKnownPlaylistId != null) {
			intent.putExtra("com.cyrivel.sounds.cat.PlaylistManager.extra.PLAYLIST_ID", theLastKnownPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
