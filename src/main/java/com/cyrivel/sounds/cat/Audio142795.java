/*
 * Runs a soundboard screen that lists a fixed set of audio tracks, plays them through a bound
 * audio service, and lets the user share a track or set it as ringtone, notification or alarm
 * sound. On creation the playlist is either built at once from string-array resources or, when it
 * is expandable, loaded or expanded by the playlist manager service, which hands the result back
 * through its static current playlist and a local broadcast. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes all of this. Because of that,
 * most code that uses a service first checks it for null. Setting a sound passes through a
 * write-settings step and a storage permission step, and the pending sound type and track index
 * are kept in fields across those asynchronous results. A background task makes each track's cache
 * record match the files on storage and the player's state, then redraws the list.
 */
package com.cyrivel.sounds.cat;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the playlist adapter's item-click and context-menu listener, because
 * refreshPlaylistView passes this to the adapter, and as the click listener for the transport and
 * mode buttons handled in onClick.
 */
public class Audio142795 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener,
        View.OnClickListener, PlaylistAdapter.ItemClickListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to
     * continue a pending sound-setting request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    // Dialog ids:
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    // Context menu groups:
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * The MODE_* values share the group-id switch in onContextItemSelected with the MENU_* values
     * above, so each must stay distinct from 1 through 4 or two actions would collide in that
     * switch.
     */
    private static final int MODE_PODCAST_INFO = 6;
    private static final int MODE_PLAY = 11;
    private static final int MODE_DOWNLOAD = 12;
    private static final int MODE_CANCEL = 13;
    private static final int MODE_PLAY_NO_CACHE = 14;
    private static final int MODE_PLAY_CACHED = 15;
    private static final int MODE_PAUSE = 16;
    private static final int MODE_STOP = 17;
    private static final int MODE_RESET = 18;
    private static final int MODE_DELETE = 19;
    // Permission request codes:
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    private static boolean firstStart = true;
    /**
     * Static, so the ad check in isAdEnabled runs once per process and its result is shared by
     * every instance of this activity.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayFirst asks for track 0 to start once both the service and the playlist are ready.
     * retainingInstance is true from a configuration-change retain until the next onPause, and
     * while it is set onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean autoPlayFirst,
            retainingInstance;
    // Options menu items:
    private MenuItem refreshItem;
    /**
     * progressWhenReady records a refresh animation requested before the options menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
     * marks a playlist that the playlist manager loads or expands rather than one built from
     * resources. All three are saved and restored across recreation.
     */
    private boolean
            progressWhenReady,
            needRefreshAction,
            playlistExpandable;
    /**
     * True while the track info dialog should be on screen. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    // Track info dialog:
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. showTrackInfo writes them, or they are restored from saved
     * state, and onPrepareDialog reads them. A null or empty value hides that row's heading,
     * divider and text.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose metadata is being fetched. A non-null value means a lookup is in progress; it is
     * saved so onCreate can tell that a lookup was running and ask for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Source of the last live stream whose lookup came back empty. onPrepareDialog shows empty
     * info for that source instead of querying again, and the value is persisted across
     * recreation.
     */
    volatile String lastFailedSource;
    /**
     * Last text given to setTrackTitle. It is saved in onSaveInstanceState and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    private Playlist playlist;
    private Playlist.FileStore playlistStore;
    /**
     * One toast is created lazily and reused, so each new repeat-mode announcement replaces the
     * text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both views are looked up lazily on first use. playTrack and onStop clear trackTitleView so
     * the next setTrackTitle finds it again.
     */
    private TextView currentTimeView, trackTitleView;
    private SeekBar seekBar;
    /**
     * Flags that gate the context-menu entries and the share options. All of them start enabled,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareContextEnabled = true,
            shareOptionEnabled = true,
            blinkVisible = false;
    /**
     * Service references set by the two connections. Click handlers and receivers check them for
     * null, because input can arrive before binding completes or after onDestroy has cleared
     * audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * switch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate and kept at -1 until then. onPause compares the current
     * rotation with it to tell a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    private int selectedIndex;
    // Broadcast receivers:
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. Whichever of the audio
     * connection or refreshPlaylistView first has both a playlist and a service uses it and resets
     * it.
     */
    private int autoPlayTrackIndex = -1;
    private CacheStatusTask cacheStatusTask;
    /**
     * audioServiceStarted stops onStart from binding a second time while a bind is pending. onStop
     * resets both flags so the next onStart binds again.
     */
    private boolean
            audioServiceBound = false,
            audioServiceStarted = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1 if
     * the class is not listed, and the share fallbacks use it to name the activity.
     */
    int activityIndex = -1;
    /**
     * Sound type and track index waiting on a permission result or on the write-settings screen.
     * Both are -1 when nothing is pending, and each exit path of the flow resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;

    /**
     * When the service connects, the activity adopts the service's playlist if it is the same
     * playlist, so both share one object. If the service has no playlist, the activity hands it
     * its own. Then any pending auto-play starts. A non-empty service playlist that is a different
     * playlist is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, and the result is checked for
            // null below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's playlist,
                // with resume-on-load turned off so nothing starts until a track is chosen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing the service's instance means selection and position changes the
                    // service makes are visible to the list adapter without copying.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistOrigin = 1;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOrigin = 1;
                    audioService.setResumeOnLoad(false);
                }
                // A launch-requested track wins over autoPlayFirst. Both are cleared so the later
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared audio_cache.dat map, saving and
     * closing any other open map first. A merge of this activity's own cache file is queued when
     * that file is not already loaded. Then the status reconciliation task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cache = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // There are three cases. With no map loaded, the shared file is opened. A map with
                // no file name is switched with the second argument true. A map under another name
                // is saved and closed first so its entries are written before the switch.
                if (cache.currentMap != null) {
                    if (!"audio_cache.dat".equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.switchTo("audio_cache.dat", true);
                        } else {
                            cache.save(cache.currentFilename);
                            cache.closeCache(cache.currentFilename);
                            cache.switchTo("audio_cache.dat", false);
                        }
                    }
                } else {
                    cache.switchTo("audio_cache.dat", false);
                }
            }
            // The merge runs only when no map for the activity file is loaded and it is not the
            // current file. AudioCacheLoader is given MERGE_AND_DELETE so the per-activity file is
            // folded into the shared one.
            if ("Audio142795_cache.dat".length() > 0
                    && AudioCacheService.getMap("Audio142795_cache.dat") == null
                    && !"Audio142795_cache.dat".equals(cache.currentFilename)) {
                // Merge this activity's old cache file into the shared one:
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", "Audio142795_cache.dat");
                intent.putExtra("com.cyrivel.sounds.cat.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // The task reads the playlist and both services through its activity field, so it
            // starts only after the cache service is bound. onStop cancels it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio142795.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any playlist store is dropped when the cache service disconnects.
            playlistStore = null;
        }
    };

    // Toggles the visibility of the current time text:
    private PeriodicRunnable blinkTask = new PeriodicRunnable(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkVisible, so successive runs alternate between visible and
            // invisible. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the player position on the seek bar and the time text, and reposts itself every second
     * only while playing. The chain ends on pause or stop and must be posted again to resume.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                // A position of -1 from the service shows as 0:00 instead of a formatted negative
                // time.
                if (position != -1) {
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The playlist is published as the manager's static current playlist before the SAVE action
     * starts, because the intent carries only the file name. The PLAYLIST_SAVED broadcast that
     * follows needs no handling here.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent(
                "com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.SAVE",
                null, this, Audio142795_PlaylistManager.class);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME",
                "Audio142795_playlist.json");
        Audio142795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for one item. A titled item gives the title, an optional parenthesised
     * list of track, album and artist, and the source if the item is remote. For example, title
     * Meow, track 3 and artist Tom give "Meow (3, Tom)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;

            // With no title, the source alone is used. An item with neither title nor source
            // leaves the track text empty, and a null item does the same.
            if (title == null || title.length() == 0) {
                if (item.source != null && item.source.length() > 0) {
                    trackText = item.source;
                }
            } else {
                String track = item.track;
                String album = item.album;
                String artist = item.artist;

                boolean hasTrack = track != null && track.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0;
                // Present parts are joined with ", " inside one pair of parentheses, and missing
                // parts leave no empty commas. Album Purr alone gives "Meow (Purr)", and track 3
                // with artist Tom but no album gives "Meow (3, Tom)".
                if (hasTrack || hasAlbum || hasArtist) {
                    title += " (";
                    if (hasTrack) {
                        title += track;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }

                // A remote item gets its source appended after a space, so the shared text carries
                // the stream address too.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.source;
                }

                trackText = title;
            }
        }
        // The assembled track text is the format argument of the listening_to string, so the
        // result wraps even an empty track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Last step before setAsRingtone. If storage write is granted, the sound is set now. Otherwise
     * permission is requested, and onRequestPermissionsResult finishes the job using the pending
     * fields.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        // The type and index are kept so that the permission result or the settings screen can
        // finish the request later. The type, one of the PERMISSIONS_REQUEST_* constants, also
        // serves as the permission request code.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        boolean mustAsk =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
        if (mustAsk) {
            // When the system asks for a rationale, usually after an earlier denial, a dialog
            // explains first and only its OK button sends the request. Otherwise the request goes
            // out at once with the type as request code.
            boolean needExplanation =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (needExplanation) {
                String message;
                message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener;
                dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingPermissionType rather than the type parameter. The
                                // two are equal here because the fields were set on entry and
                                // nothing else runs between.
                                ActivityCompat.requestPermissions(
                                        Audio142795.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel and any other button drop the pending request, so a later
                            // permission result cannot act on stale values.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message,
                        dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage already granted, the sound is set at once and the pending state is
            // cleared. Any other type is silently ignored.
            switch (type) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside taps, which press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The manager's PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast decides what happens next. onCreate passes 0 while track info
     * is showing or loading, and a day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.LOAD",
                null, this, Audio142795_PlaylistManager.class);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME",
                "Audio142795_playlist.json");
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * This is false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks for a file of that name in the cache service's folder.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(), filename).exists();
    }

    /**
     * Called by the metadata callbacks, or directly with empty metadata. The task fields are
     * cleared at once, and the dialog work is posted to the handler so the progress dialog is
     * removed and the info dialog shown on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String artist = "",
                            album = "",
                            year = "",
                            description = item.description,
                            formattedDescription, formattedShoutcast;

                    // Non-empty metadata puts the current song under the title and builds the
                    // stream status block. Null or empty metadata shows only the item title and no
                    // stream block, which hides that row.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            formattedDescription =
                                    item.title
                                            + newLine + newLine
                                            + result.getSongTitle();
                        } else {
                            formattedDescription = item.title;
                        }
                        // Any non-zero status reads as online.
                        int status = result.status;
                        String statusText = getString(status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        int current = result.currentListeners,
                                peak = result.peakListeners,
                                max = result.maxListeners,
                                bitRate = result.bitrate;
                        int amount = result.uniqueListeners;
                        // The current-listeners string takes two arguments, current and unique
                        // listeners. The peak, max and bitrate strings take one number each.
                        String currentText =
                                getString(R.string.metadata_current_listeners,
                                        current, amount),
                                peakText =
                                        getString(R.string.metadata_peak_listeners,
                                                peak),
                                maxText =
                                        getString(R.string.metadata_max_listeners,
                                                max),
                                bitrateText =
                                        getString(R.string.metadata_bitrate,
                                                bitRate);
                        // The parts are joined with the system line separator into five lines:
                        // status, current, peak, max and bitrate.
                        formattedShoutcast =
                                statusText
                                        + newLine
                                        + currentText
                                        + newLine
                                        + peakText
                                        + newLine
                                        + maxText
                                        + newLine
                                        + bitrateText;
                    } else {
                        formattedShoutcast = "";
                        formattedDescription = item.title;
                    }

                    trackInfoTitle = formattedDescription;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = formattedShoutcast;
                    trackInfoDescription = description;
                    // The scroll is reset so a new description opens at its top instead of at the
                    // last saved offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // A live stream whose lookup gave nothing is not asked again.
                    if (item.resource.isLiveStream() && result == StreamMetadata.empty()
                            && isNewFailedSource(item.source)) {
                        lastFailedSource = item.source;
                    }
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the current selection where possible:
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that differs field by field from the activity's
        // current one, the service playlist must be the same playlist as the new one or the method
        // returns, leaving the service untouched. The selection is then carried over from the
        // service's own index if it still points at the playing item. Failing that, it comes from
        // the playing item found in the new list by equality, and then by source.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean same;
                // The identity check skips the field comparison. When the current and service
                // playlists match, the new playlist takes over without any index mapping.
                if (current != servicePlaylist) {
                    same = current instanceof Playlist
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.url, current.url)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                } else {
                    same = true;
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's selected index is kept only if it names the item the service
                    // is actually playing. Otherwise the index goes to -1 and the search starts.
                    int index = servicePlaylist.getSelectedIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // The fallback match is by source text, ignoring case. For example, a
                            // playing source "Meow.MP3" matches an entry "meow.mp3" even when
                            // other fields of the items differ.
                            if (index == -1) {
                                String source = currentItem.source;
                                if (newPlaylist.items != null && source != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (source.equalsIgnoreCase(newPlaylist.items.get(i).source)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was never found stays -1, and the new playlist keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setSelectedIndex(index);
                    }
                }
                // The playback position is copied from the service in every branch that reaches
                // this point, including when the playlists were judged the same.
                newPlaylist.position = audioService.getPlaylistPosition();
            }
            // With no service playlist, the new one is installed directly without any index or
            // position mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOrigin = 1;
        }
    }

    /**
     * True when the service is bound and its playlist is the same as this activity's. The
     * receivers and the prev and next buttons use it to choose between commanding the service and
     * changing only the local selection.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null source is never new, so an item without a source skips both the network lookup and
     * the failed-source record.
     */
    private boolean isNewFailedSource(String source) {
        return source != null && !source.equals(lastFailedSource);
    }

    /**
     * Used when the app may not write system settings. The request is stored, a dialog explains
     * why, and OK opens the system page for this package. The outcome comes back through
     * onActivityResult, which then moves on to the storage step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message;
        message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener;
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent;
                        intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own entry instead
                        // of the general list.
                        intent.setData(Uri.parse("package:com.cyrivel.sounds.cat"));
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    /**
     * Empty texts make onPrepareDialog hide every optional row and show the no-title text in place
     * of the title.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it. The view lookup
     * is retried on each call until the layout provides it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the view once and keeps it. A layout without the view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order before handing the work to SetRingtoneService: storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs telephony. Each failure shows a long toast. type must be a RingtoneManager
     * TYPE_* value, because getSoundTypeName throws on the failure paths for any other value.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = null;
                // An out-of-range index leaves selected null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.resource.isLiveStream()) {
                        Toast.makeText(Audio142795.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio142795.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;
                        intent = new Intent(Audio142795.this,
                                com.cyrivel.sounds.cat.SetRingtoneService.class);
                        intent.putExtra(
                                "com.cyrivel.sounds.cat.SetRingtoneService.AUDIO_ITEM",
                                selected);
                        // The playlist folder is sent with the item, alongside the sound type.
                        intent.putExtra(
                                "com.cyrivel.sounds.cat.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.cyrivel.sounds.cat.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio142795.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio142795.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio142795.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track locally. Then, if the adapter has an item at that index and the service is
     * known, it installs this playlist in the service and starts its play action with the index.
     * With no adapter item or no service, only the local selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setSelectedIndex(trackIndex);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOrigin = 1;
                audioService.setResumeOnLoad(false);
                Intent intent;
                intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "com.cyrivel.sounds.cat.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // audioService can still be non-null while unbound, after onStop or a disconnect,
                // so the same play intent is used to bind again. audioServiceStarted keeps onStart
                // from adding a second bind.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent,
                            audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Lowercases the soundboard name and appends a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        String event = "Soundboard";
        event = event.toLowerCase() + "_event";
        return event;
    }

    /**
     * Publishes a playlist built here with this activity's id, sort order, modes and owner as the
     * manager's current playlist. It then asks the manager to fill it from the four track arrays
     * and save it to the JSON file. The refresh action spins until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cyrivel.sounds.cat.Audio142795.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio142795_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id =
                "Audio142795/playlist_0";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // ownerClassName ties the playlist to this activity, and it is one of the fields
        // syncServicePlaylist compares.
        builder.ownerClassName = getClass().getName();
        Playlist playlist;
        playlist = builder.build();
        Audio142795_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio142795_track_files);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio142795_track_titles);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio142795_track_descriptions);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio142795_track_types);
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.FILENAME",
                "Audio142795_playlist.json");
        intent.putExtra(
                "com.cyrivel.sounds.cat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Started before any result arrives. If the menu has not been created yet,
        // progressWhenReady defers the animation.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll, and then
     * handles auto-play once. A requested track, or track 0 under autoPlayFirst, starts only when
     * the service is stopped, or is paused on a different playlist. A paused session on this same
     * playlist is left for the user to resume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity serves as the adapter's context, its context-menu listener and its
            // item-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play waits until both the playlist and the service exist. Whichever of this method
        // or the audio connection sees both first starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or else paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only after a pending index or autoPlayFirst was handled, so each auto-play
            // request runs at most once.
            this.autoPlayFirst = false;
        }
    }

    /**
     * Prefers the stored repeat mode. The playlist, then the service, then OFF are used only if no
     * preferences object is returned. A fresh install reads OFF, the default passed to getString.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, and persists it under REPEAT_MODE so
     * getRepeatMode returns it on the next launch. A null or empty announcement shows no toast,
     * which is how the options menu changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences;
        preferences = getSharedPreferences("com.cyrivel.sounds.cat.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // mode must not be null here, because name() would throw.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the value synchronously, so it is stored before the announcement
                // toast appears.
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio142795
                        .this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(announcement);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.cyrivel.sounds.cat.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            // Only setRepeatMode writes this key, storing mode.name().
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveScrollPosition in this activity's own
     * preferences. On first run the stored value is 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstPosition =
                    preferences.getInt(
                            "listIndex",
                            0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Keeps the list position across leaving the screen and across a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, as with an empty list, is stored as 0 so
            // the restore scrolls to the top.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            firstPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true. From API 23
     * the system's canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing telephony service counts as having telephony, so ringtone entries are hidden only
     * when the manager reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager;
        manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only fully mounted, writable storage passes. A read-only mount fails here, unlike the
     * availability check in CacheStatusTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
     * request in progressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action if present and always clears the deferred request, so a finished or
     * failed expansion does not spin when the menu is next built.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * -1 is ignored, so the last real index is kept.
     */
    @Override
    protected final void setSelectedIndex(int index) {
        if (index != -1) {
            selectedIndex = index;
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries a MENU_* group and the row index
     * as its item id, which onContextItemSelected reads back. A missing playlist or invalid index
     * gives an empty menu, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_SET_AS_RINGTONE,
                            index,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_SET_AS_NOTIFICATION_SOUND,
                            index,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_SET_AS_ALARM_SOUND,
                            index,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(MENU_SHARE,
                            index,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
	public final String[] getActivityClassNames() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getSoundboardName() {
        return "Soundboard";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are dropped before playTrack.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio142795_activity_title);
    }

    @Override
    protected final String getTitleText() {
        return getResources().
                getString(R.string.Audio142795_activity_title);
    }

    /**
     * Computed once and cached in the static adState. Ads are enabled when AdProvider returns a
     * provider for this context.
     */
    @Override
    protected final boolean isAdEnabled() {
        if (!adState.checked) {
            // Check if this build should display in-app advertisements:
            adState.enabled = !"none".equals("none")
                    || AdProvider.get(this) != null;
            adState.checked = true;
        }
        return adState.enabled;
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base ads load, the content ad slot in this layout is filled as well, as onCreate
     * also does.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout contentAdLayout;
        contentAdLayout =
                findViewById(R.id.contentAdLayout);
        ContentAds.show(this, contentAdLayout);
    }

    /**
     * Only the return from the write-settings screen is handled. If the grant now exists and a
     * request is still pending, the flow continues to the storage step with the same type and
     * index. If not, the pending request is dropped. The grant is read from canWriteSettings
     * rather than from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingPermissionType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop send actions to the service and
     * do nothing when it is not bound. Prev and next command the service when it plays this
     * playlist, and otherwise only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOrigin = 1;
                    Intent intent;
                    intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    // With no playlist, index 0 is sent. With a playlist, its selected index is
                    // sent as it stands.
                    trackIndex = playlist != null
                            ? playlist.getSelectedIndex()
                            : 0;
                    intent.putExtra(
                            "com.cyrivel.sounds.cat.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.cyrivel.sounds.cat.extra.PLAYER_TYPE",
                            1);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio142795_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent;
                    intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.selectPrevious();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio142795.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent;
                    intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.selectNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio142795.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
                // with a toast and storing it through setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 and
     * unknown groups go to the superclass. Each handled group returns true even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        AudioItem selectedItem;
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first. Without it the request detours
                        // through the system settings screen and comes back through
                        // onActivityResult before the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_SET_AS_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText =
                                        buildNowPlayingText(selectedItem);
                                // An empty share text falls back to the activity's display name
                                // inside the listening_to text.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActivityNames.getName(Audio142795.this,
                                                    activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(Audio142795.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio142795.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item and plays it when the download is done. The
                // play intent is wrapped in a PendingIntent and handed to the cache service as the
                // autoplay action. Other items do nothing here.
                case MODE_PLAY:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.resource.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so one is not matched to an earlier one with the same intent and
                            // code.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.cyrivel.sounds.cat.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.cyrivel.sounds.cat.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.cyrivel.sounds.cat.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.cyrivel.sounds.cat.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cyrivel.sounds.cat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio142795_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyrivel.sounds.cat.extra.TITLE", title);
                            }
                            // A PendingIntent that loads this playlist's JSON file travels with
                            // the play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio142795_PlaylistManager.createLoadIntent(this,
                                    "Audio142795_playlist.json");
                            playIntent.putExtra("com.cyrivel.sounds.cat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service with AUTOPLAY set and the same play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.source, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.cyrivel.sounds.cat.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI",
                                            selectedItem.source);
                                    downloadIntent.putExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio142795_activity_title);
                            } else {
                                Toast.makeText(Audio142795.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MODE_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.resource.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.cyrivel.sounds.cat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI",
                                        selectedItem.source);
                                downloadIntent.putExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadDefault(selectedItem.source);
                            }
                        }
                    }
                    break;

                // Cancels a download only when the cache map records it as QUEUED or DOWNLOADING.
                // FileDownloader is told the source, a timestamp and the current cache file name.
                // This needs the cache service bound, and other states are left alone.
                case MODE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            AudioCacheService cache;
                            cache = audioCacheService;
                            String fromUri = selectedItem.source;
                            if (cache.currentMap != null
                                    && fromUri != null && fromUri
                                    .length() > 0) {
                                CacheItem.Status status;
                                status =
                                        cache.currentMap.getStatus(fromUri);
                                if (status == CacheItem.Status.QUEUED
                                        || status
                                        == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent;
                                    cancelIntent = new Intent(
                                            "com.cyrivel.sounds.cat.FileDownloader.action.CANCEL",
                                            null,
                                            cache
                                                    .getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.cyrivel.sounds.cat.extra.FROM_URI",
                                            fromUri);
                                    cancelIntent.putExtra(
                                            "com.cyrivel.sounds.cat.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.cyrivel.sounds.cat.extra.AUDIO_CACHE_FILENAME",
                                            cache.currentFilename);
                                    cache.startService(
                                            cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Both play modes go through playTrack, which installs this playlist in the
                // service and starts the chosen track.
                case MODE_PLAY_NO_CACHE:
                case MODE_PLAY_CACHED:
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio142795_activity_title);
                    break;

                // Pause and stop act only on the row the service is playing from this playlist.
                // Any other row is ignored.
                case MODE_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isSelected(trackIndex)) {
                        audioService.playlistOrigin = 1;
                        audioService.setResumeOnLoad(false);
                        Intent intent;
                        intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MODE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isSelected(trackIndex)) {
                        audioService.playlistOrigin = 1;
                        audioService.setResumeOnLoad(false);
                        Intent intent;
                        intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset sets the source's saved position to 0, and if the row is the active one,
                // playback stops first. The list redraws only when something changed, which for an
                // inactive row needs the cache service.
                case MODE_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isSelected(trackIndex)) {
                            audioService.playlistOrigin = 1;
                            audioService.setResumeOnLoad(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getSource(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getSource(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service or, when unbound, through a
                // DELETE intent that starts the service.
                case MODE_DELETE:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.cyrivel.sounds.cat.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI",
                                        selectedItem.source);
                                startService(deleteIntent);
                            } else {
                                audioCacheService
                                        .delete(selectedItem.source);
                            }
                        }
                    }
                    break;

                // Showing the progress dialog leads to onPrepareDialog, which starts the metadata
                // lookup for trackInfoItem.
                case MODE_PODCAST_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, works out activityIndex, and restores track info and refresh state after
     * recreation, then obtains the playlist. If the manager is already loading, only the refresh
     * state is updated and its broadcast will deliver the playlist. An expandable playlist is
     * loaded through the manager. Otherwise the playlist is built at once from the track arrays
     * and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio142795_activity_title);
        }

        // The layout must contain this view, because playTrack and the receivers call recyclerView
        // without a null check.
        recyclerView =
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex is found by comparing this class name with the package name plus "." plus
        // each entry. For example, the entry "Audio142795" matches
        // "com.cyrivel.sounds.cat.Audio142795". It stays -1 when no entry matches.
        if (activityIndex == -1) {
            String[] activityClasses;
            activityClasses = getResources().
                    getStringArray(R.array.activity_000_classes);
            String activityName, basePackage;
            activityName = this.getClass().getName();
            basePackage = getPackageName() + ".";
            int length = activityClasses.length;
            for (int i = 0; i < length; i++) {
                String className;
                className = activityClasses[i];
                if (activityName.equals(basePackage + className)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // A saved trackInfoItem means a lookup was running when the activity went away. It also
        // forces a fresh playlist load below.
        boolean metadataDownloading = false;
        if (savedInstanceState != null) {
            // Track information dialog:
            showingTrackInfo =
                    savedInstanceState.
                            getBoolean(
                                    "ShowingTrackInfo");
            lastFailedSource =
                    savedInstanceState.
                            getString(
                                    "LastBad7Html");
            trackInfoItem =
                    savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            metadataDownloading = trackInfoItem != null;
            trackInfoTitle =
                    savedInstanceState.
                            getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.
                            getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.
                            getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.
                            getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.
                            getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.
                            getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.
                            getInt("TrackInfoScrollY",
                                    0);
            statusText =
                    savedInstanceState.
                            getString("StatusText");
            // The title is shown again at once so the last status survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.
                            getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.
                            getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.
                            getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrackIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        // autoPlayFirst starts false, so only an explicit AutoPlayTrack extra starts playback on
        // launch.
        autoPlayFirst = false;
        // Only one load or expansion runs at a time. When the manager is already busy, the
        // receiver registered in onStart will get its result.
        if (!Audio142795_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is showing or loading, otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day.
                long maxAgeMillis =
                        showingTrackInfo || metadataDownloading
                                ? 0
                                : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {

                // A non-expandable playlist is built from resources without the manager, so the
                // list appears at once and refreshPlaylistView can auto-play.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id =
                        "Audio142795/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                String[] files, descriptions;
                Resources resources = getResources();
                files = resources.
                        getStringArray(
                                R.array.Audio142795_track_files);
                String[] titles;
                titles = resources.
                        getStringArray(
                                R.array.Audio142795_track_titles);
                descriptions = resources.
                        getStringArray(
                                R.array.Audio142795_track_descriptions);
                String[] types;
                types = resources.
                        getStringArray(
                                R.array.Audio142795_track_types);
                builder.setTracks(files,
                        titles,
                        descriptions,
                        types);
                builder.sortOrder = Playlist.SortOrder.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy on a fresh start, the flags are recomputed so the refresh
            // item matches. After recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation so its progress stays
            // visible.
            if (Audio142795_PlaylistManager.isExpanding(
                    this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout;
        contentAdLayout =
                findViewById(R.id.contentAdLayout);
        ContentAds.show(this, contentAdLayout);
        WindowManager windowManager;
        windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation recorded here is what onPause compares against.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog; onPrepareDialog fills in the content each time a dialog is
     * shown. The info dialog's OK and cancel both clear showingTrackInfo, so it is not shown again
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, clears the item so no
                // result is shown, and removes the dialog. With no task running, cancel changes
                // nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share as an always-visible action when enabled, and keeps the
     * refresh item only when needRefreshAction is set. A refresh requested earlier starts now
     * through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem shareItem;
        if (shareOptionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops playing audio when the activity is really going away. During a configuration change
     * retainingInstance is true and playback continues. The metadata task is cancelled and the
     * references are dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent;
                intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the action bar items and returns true only for items handled here. All other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean selected = false;
        int id = menuItem.getItemId();
        if (id == R.id.goto_current_track) {

            Toast.makeText(Audio142795.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            selected = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshPlaylistView can return to
            // it when the new list arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio142795_activity_title);
            selected = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent;
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            selected = true;
        } else if (id == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null && trackText.length() > 0
                        && !trackText.equals(
                        getString(R.string.no_track))) {
                    text =
                            getString(R.string.listening_to, trackText);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.source;
                }
            } else if (playlist != null
                    && playlist.getSelectedIndex() != -1) {
                AudioItem item;
                item = playlist.getSelectedItem();
                text = buildNowPlayingText(item);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ActivityNames.getName(Audio142795.this,
                                activityIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            selected = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat options need a playlist. Without one, selected stays false and the item
            // goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selected = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selected = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode;
            mode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode;
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return selected || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Playback stops when the screen is left while playing, unless the display rotation differs
     * from the one read in onCreate. For example, an activity created at rotation 0 and paused at
     * rotation 1 keeps playing, while one paused at rotation 0 stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager =
                        (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display;
                display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation;
                    rotation = display.getRotation();
                    boolean rotationChanged =
                            displayRotation != rotation;
                    if (!rotationChanged) {
                        Intent intent;
                        intent =
                                new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();
        // Cleared here, so only the onDestroy that follows a configuration-change retain sees
        // retainingInstance as true.
        retainingInstance = false;
    }

    /**
     * For the info dialog, copies each trackInfo text into its row and hides the heading, divider
     * and text of any empty row. For the progress dialog, starts the right metadata task for
     * trackInfoItem. A live stream is queried by URL unless it failed last time, an asset by a
     * file descriptor under the playlist folder, and anything else by its source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Filling needs the view built in onCreateDialog and a showingTrackInfo flag that
                // is still set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            trackInfoView.
                                    findViewById(
                                            R.id.title_text);
                    if (textView != null) {
                        String trackTitle;
                        trackTitle =
                                trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }
                    View artistHeading;
                    artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            trackInfoView.
                                    findViewById(
                                            R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading;
                    albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            trackInfoView.
                                    findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading;
                    yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            trackInfoView.
                                    findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading;
                    shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading;
                    descriptionHeading =
                            trackInfoView.
                                    findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.
                                    findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.
                                    setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling at once would be limited by the old content height.
                            final ScrollView scrollView;
                            scrollView =
                                    trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.
                                    setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item;
                item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried only once while its source is the last failure. A
                    // repeat goes straight to empty metadata, which still clears the progress
                    // dialog and shows the title.
                    if (item.resource.isLiveStream()) {
                        if (isNewFailedSource(item.source)) {
                            trackInfoItem = item;
                            StreamMetadata.Callback callback;
                            callback = new StreamMetadata.Callback() {
                                @Override
                                public void onResult(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask task;
                            task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.source);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final StreamMetadata.Callback callback;
                        callback = new StreamMetadata.Callback() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task;
                            task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                // The asset path is folder/source when the playlist has a folder.
                                // For example, folder cats and source meow.mp3 open cats/meow.mp3;
                                // with no folder, the source alone is used.
                                String directory = playlist.folder,
                                        path =
                                                item.source;
                                if (directory != null && !"".equals(directory)) {
                                    path = directory + "/" + path;
                                }
                                task.execute(
                                        getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UriMetadataTask task;
                            task = new UriMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.source);
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed. Posting defers the
                    // removal until this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry for the current repeat mode each time the menu opens, so a change
     * made with the repeat button shows up. Any unknown mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request started by requestStoragePermissionAndSet, using the stored
     * track index. A denial or an empty result sets nothing. The pending fields are cleared
     * afterwards in every case, including request codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // An empty grantResults array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's recorded status decides the resync.
     * EXPANDED expands the list again, and SAVED reloads the file if it is under a day old. Any
     * other status does nothing, and content ads are reset first either way.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.reset();
            PlaylistStatus status;
            status = Audio142795_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change, which keeps onDestroy
     * from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, refresh flags and status text under the keys onCreate reads
     * back. The dialog scroll is captured only while the dialog is showing; otherwise that key is
     * absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    trackInfoItem);
        }
        outState.putString(
                "LastBad7Html",
                lastFailedSource);
        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString(
                "StatusText",
                statusText);
    }

    /**
     * Binds the audio service through a START intent and also binds the cache service, then
     * registers three local receivers. Each step is guarded so a repeated onStart binds and
     * registers only once, and onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent(
                    "com.cyrivel.sounds.cat.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra(
                    "com.cyrivel.sounds.cat.extra.PLAYER_TYPE",
                    1);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to cacheConnection, which switches the cache map and
        // starts the status task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cyrivel.sounds.cat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrivel.sounds.cat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrivel.sounds.cat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrivel.sounds.cat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrivel.sounds.cat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.
                        registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.cyrivel.sounds.cat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrivel.sounds.cat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.
                        registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter =
                    new IntentFilter("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.
                        registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the status task,
     * unbinds both services and unregisters every receiver. The flags are reset so onStart can
     * bind again, and view references are dropped so they are looked up fresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio142795_PlaylistManager.isSaving(
                    this)) {
                requestPlaylistSave();
            }
        }
        if (cacheStatusTask != null) {
            // The task's loops check isCancelled on each step, so the pass stops soon after this
            // and onPostExecute skips the redraw.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            // Clearing audioServiceStarted lets the next onStart bind again.
            audioServiceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the title view and seek bar means later updates look the title view up again
        // after the activity returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Runs when the user chooses to leave, for example with the Home key. Playing audio is stopped
     * unless a configuration-change retain is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent;
                intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the locally chosen modes, sync it to the service and redraw the list. LOADED
     * also saves the playlist back, and EXPANDED also stops the refresh animation. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field changes. It is true when the service has no
                // playlist or holds the one shown so far, and in that case the service receives
                // the new one after syncing.
                boolean playlistUnchanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio142795_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The current repeat and shuffle choices are applied over the values in the
                    // loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    requestPlaylistSave();

                    if (playlistUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOrigin = 1;
                    }
                }
            } else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistUnchanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio142795_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOrigin = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.cyrivel.sounds.cat.Audio142795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for any other text.
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                String statusString = intent.getStringExtra(
                        "com.cyrivel.sounds.cat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the cache records match the files on storage and the player state in one background
     * pass, and reports whether any record changed. onPostExecute then redraws the list. It reads
     * the activity's fields from a worker thread, so the activity field must be set before
     * execute.
     */
    final class CacheStatusTask
            extends AsyncTask {
        Audio142795 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground
                (Object[] params) {
            boolean changed = false;

            Playlist audioPlaylist;
            audioPlaylist = activity.playlist;

            // Read-only storage still counts as available, because only the existence of files is
            // checked.
            if (audioPlaylist != null
                    && activity.audioCacheService != null) {
                String storageState;
                storageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable;
                externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(
                                storageState)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                                storageState);

                boolean connected = NetworkChecker.isConnected();

                // There are two loops. With the audio service bound, each track's record is also
                // compared with what the player is doing. Without it, only file presence is
                // checked.
                if (activity.audioService != null) {
                    Playlist currentPlaylist;
                    currentPlaylist = activity.audioService.getPlaylist();
                    boolean playlistIsActive;
                    playlistIsActive =
                            activity.playlist.isSameAs(currentPlaylist);
                    AudioItem audioItem;
                    // When another playlist is active, AudioItem.none() is used, so no track here
                    // counts as active.
                    audioItem = playlistIsActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.none();
                    CacheItem cacheItem;
                    boolean isActive,
                            isCached;

                    int totalItems;
                    totalItems = activity.playlist.size();
                    for (int i = 0;
                         i < totalItems && !isCancelled();
                         i++) {
                        AudioItem track;
                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            CacheItem.Status status;
                            String source;
                            source = track.source;
                            // Sources are compared through AudioItem.normalize and without regard
                            // to case.
                            isActive =
                                    track.source != null && audioItem != null
                                            && audioItem.source != null
                                            && AudioItem.normalize(track.source)
                                            .equalsIgnoreCase(AudioItem.normalize(audioItem.source));

                            if (activity.audioCacheService.hasItem(source)) {
                                cacheItem = activity
                                        .audioCacheService.getItem(source);
                                // A pinned entry whose file is missing loses auto-delete. A
                                // downloaded entry whose file exists gets auto-delete, and one
                                // whose file is missing goes back to NONE. Each of these counts as
                                // a change.
                                if (cacheItem.pinned) {
                                    // Check if the file was deleted while the app was not running:
                                    isCached = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.filename);
                                    if (!isCached) {
                                        activity
                                                .audioCacheService.setAutoDelete(
                                                source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Check if the file was deleted while the app was not running:
                                    isCached = externalStorageAvailable
                                            && activity.cachedFileExists(cacheItem.filename);
                                    if (isCached) {
                                        activity
                                                .audioCacheService.setAutoDelete(
                                                source, true);
                                    } else {
                                        activity
                                                .audioCacheService.setStatus(
                                                source, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                status = cacheItem.status;
                                // Queued downloads restart only with a network connection and only
                                // for cacheable, non-live tracks.
                                if (connected &&
                                        status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable()
                                            && !track.resource.isLiveStream()) {
                                        // Resume queued downloads:
                                        activity
                                                .audioCacheService.downloadDefault(
                                                track.source);
                                    }
                                } else if (
                                        status == CacheItem.Status.PLAYING
                                                || status == CacheItem.Status.STREAMING) {
                                    if (!playlistIsActive || !isActive) {
                                        activity
                                                .audioCacheService.setStatus(
                                                source, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and otherwise unchanged.
                            if (playlistIsActive && isActive) {
                                status = CacheItem.Status.NONE;
                                if (activity.audioService.isPlaying()) {
                                    status =
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.Status.STREAMING
                                                    : CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                if (status != CacheItem.Status.NONE) {
                                    activity.audioCacheService.setStatus(
                                            source, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count;
                    count = activity.playlist.size();
                    boolean isCached;
                    CacheItem cacheItem;
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item != null
                                && activity.audioCacheService
                                .hasItem(item.source)) {
                            String source;
                            source = item.source;
                            cacheItem = activity
                                    .audioCacheService.getItem(source);
                            if (cacheItem.pinned) {
                                // Check if the file was deleted while the app was not running:
                                isCached = externalStorageAvailable
                                        && activity.cachedFileExists(
                                                cacheItem.filename);
                                if (!isCached) {
                                    activity
                                            .audioCacheService.setAutoDelete(
                                            source, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Check if the file was deleted while the app was not running:
                                isCached = externalStorageAvailable
                                        && activity.cachedFileExists(
                                                cacheItem.filename);
                                if (isCached) {
                                    activity
                                            .audioCacheService.setAutoDelete(
                                            source, true);
                                } else {
                                    activity
                                            .audioCacheService.setStatus(
                                            source, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws only when the pass changed something and the task was not cancelled. The Boolean
         * cast matches the value doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;

            if (!isCancelled() && updateView) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.
                            getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this activity's playlist.
     * STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and time when a seek bar
     * exists, and ERROR puts the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.cyrivel.sounds.cat.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrivel.sounds.cat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows 0:00.
                    int seekPosition =
                            intent.getIntExtra("com.cyrivel.sounds.cat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView =
                                findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(seekPosition));
                    }
                }
            } else if ("com.cyrivel.sounds.cat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.cyrivel.sounds.cat.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cyrivel.sounds.cat.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrivel.sounds.cat.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cyrivel.sounds.cat.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
