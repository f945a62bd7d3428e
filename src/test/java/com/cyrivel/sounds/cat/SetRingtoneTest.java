/*
 * Robolectric tests of context groups 1 to 3, which copy a sound from the assets into a public
 * storage folder, insert it into the media store and point the matching system setting at the new
 * entry. setUp mounts storage, grants storage writes and launches the activity; select builds a
 * menu item whose group picks the setting and whose item id picks the playlist index, then idles
 * so background work finishes. Further tests cover replacing an entry that is already there, the
 * dialog asking for write-settings access, the runtime storage request with and without a
 * rationale, each refusal's toast and the error broadcast for an asset that cannot be read.
 */
package com.cyrivel.sounds.cat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Context groups 1, 2 and 3 make a sound the default ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Indexed by group - 1: group 1 is the ringtone, 2 the notification sound and 3 the alarm.
	 */
	private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
			Settings.System.ALARM_ALERT};
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio142795 activity;

	/** The app targets API 28, whose MediaStore takes a file path (_data); Robolectric's fake takes none. */
	@BeforeClass
	public static void legacyMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreMediaStore() {
		// Cleared after the class so other test classes get Robolectric's fake media provider
		// again.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	@Before
	public void setUp() {
		// Every test starts on the path where saving works; tests about refusals or permissions
		// change these settings themselves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		AndroidHost.install();
		activity = AndroidHost.launch().get();
	}

	private void select(int group, int index) {
		// RoboMenu.add takes group, item id and order, so index becomes the item id the activity
		// reads as the playlist position.
		activity.onContextItemSelected(new RoboMenu(activity).add(group, index, 0, "Set"));
		AndroidHost.idle();
	}

	private static String setting(int group) {
		// Returns null when the setting was never written, which is how the tests tell that
		// nothing was set.
		return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), SETTINGS[group - 1]);
	}

	private void allowWriteSettings(boolean allowed) {
		// MODE_ERRORED stands for a user who has not allowed the app to change system settings.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is read before the click because the click dismisses the dialog.
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		// Idling lets whatever the button starts run before the caller checks its result.
		AndroidHost.idle();
		return message;
	}

	@Test
	public void groupsSetRingtoneNotificationAndAlarmSound() throws Exception {
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int group = 1; group <= 3; group++) {
			// Each group uses a different sound: group 1 sets sound 0 as ringtone, group 2 sound
			// 1, group 3 sound 2.
			select(group, group - 1);
			AudioItem item = Audio142795_PlaylistManager.getCurrentPlaylist().getItem(group - 1);
			// The copy is expected in the setting's own public folder, named after the item's
			// source.
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), item.source);
			try (InputStream asset = app.getAssets().open("sounds/" + item.source)) {
				// The saved file must match the asset byte for byte.
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
			// Insert statements pile up across iterations, so the last one belongs to this group.
			ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
			ContentValues values = insert.getContentValues();
			assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(values.getAsBoolean(flags[group - 1]));
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
			// The setting holds the inserted row's URI, the collection URI followed by "/" and an
			// id.
			assertTrue(setting(group).startsWith(insert.getUri() + "/"));
		}
	}

	/** The media store as a device keeps it: one entry per file path, so a second insert for a path fails. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Package-private so the test can count the rows left after repeated sets.
		 */
		final Map<String, Long> rows = new HashMap<>();
		private long lastId;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String path = values.getAsString(MediaStore.MediaColumns.DATA);
			if (rows.containsKey(path)) {
				// Returning null for a path already present is how this provider refuses the
				// second insert.
				return null;
			}
			// Ids start at 1 and only ever grow, so a row that was removed and inserted again gets
			// a new id.
			rows.put(path, ++lastId);
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
			// Only deletes by file path are expected; a removed path returns 1, an unknown one 0.
			return rows.remove(selectionArgs[0]) != null ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void settingASoundAgainReplacesItsEntry() {
		// Registering under MediaStore's authority sends the app's inserts and deletes here.
		// Traced: the first set inserts row 1; the second finds the path taken, deletes it and
		// inserts again as row 2, leaving one row with the setting at ".../2".
		MediaStoreRows media = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		select(1, 0);
		select(1, 0);
		assertEquals(1, media.rows.size());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2", setting(1));
	}

	@Test
	public void writeSettingsAskedFirst() {
		allowWriteSettings(false);
		select(2, 0);
		// Declining leaves the settings screen closed.
		assertEquals(activity.getString(R.string.write_settings_permission_request), answer(BUTTON_NEGATIVE));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		select(2, 0);
		// Accepting opens the system's write-settings screen for this package.
		answer(BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.cyrivel.sounds.cat", settings.intent.getDataString());
		// Nothing is written while the user is still on that screen.
		assertNull(setting(2));
		allowWriteSettings(true);
		// Access is granted before the result comes back, and the returned result makes the app
		// finish the set it held back.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		AndroidHost.idle();
		assertTrue(setting(2).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	/** The system's permission screen answers the app's request. */
	private void answerPermission(boolean allowed) {
		// On Robolectric the runtime permission request shows up as an activity started for result
		// with the system's request action.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		if (allowed) {
			// The grant is made before the result is delivered so the app's own check after the
			// result already sees it.
			shadowOf(app).grantPermissions(STORAGE);
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{allowed
						? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		AndroidHost.idle();
	}

	@Test
	public void storagePermissionAskedWithRationaleWhereTheSystemWantsOne() {
		// With no rationale wanted, the first attempt goes straight to the system request; a
		// denial leaves the alarm unset.
		shadowOf(app).denyPermissions(STORAGE);
		select(3, 0);
		answerPermission(false);
		assertNull(setting(3));
		// Once the system wants a rationale, the app first shows a dialog with its own text, and
		// only its positive button leads to the request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(3, 0);
		assertEquals(activity.getString(R.string.file_save_permission_request), answer(BUTTON_POSITIVE));
		answerPermission(true);
		assertTrue(setting(3).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void refusalsEachWithItsToast() {
		Playlist playlist = Audio142795_PlaylistManager.getCurrentPlaylist();
		// A live stream is added at the end of the playlist, so its index is size - 1.
		playlist.items.add(new AudioItem("Radio", "http://127.0.0.1:9/stream", "", "live_stream"));
		select(1, playlist.size() - 1);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		// Index 99 is past the playlist's end, so no item can be found.
		select(2, 99);
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		// With no phone, group 1 is refused as if the device were on wifi only.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Removed storage makes group 3 refuse before anything is copied.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("No storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
		// Exactly four toasts, one for each refusal, so none of these attempts showed any other.
		assertEquals(4, ShadowToast.shownToastCount());
		assertNull(setting(1));
		assertNull(setting(2));
		assertNull(setting(3));
	}

	@Test
	public void soundThatCannotBeReadBroadcastsAnError() {
		final List<Intent> received = new ArrayList<>();
		// The receiver needs the default category as well as the action.
		IntentFilter filter = new IntentFilter("com.cyrivel.sounds.cat.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Playlist playlist = Audio142795_PlaylistManager.getCurrentPlaylist();
		// An asset source with no matching file, so reading it for the copy fails.
		playlist.items.add(new AudioItem("Gone", "gone.wav", "", "asset"));
		select(2, playlist.size() - 1);
		assertEquals(1, received.size());
		// One broadcast arrives, and its message names the file that failed.
		assertTrue(received.get(0).getStringExtra("com.cyrivel.sounds.cat.SetRingtoneService.MESSAGE").contains("gone.wav"));
		assertNull(setting(2));
	}
}
