/*
 * Handles one request at a time on the IntentService worker thread. It reads the AudioItem, the
 * assets folder and a RingtoneManager type from the extras, copies the sound into the matching
 * public folder, and registers the copy in the media store. It then makes the copy the default
 * sound for that type. The outcome is broadcast locally as RINGTONE_SET, or as ERROR with the
 * exception's message.
 */
package com.cyrivel.sounds.cat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Copies a sound into the public ringtone, notification or alarm folder and makes it the default of its kind. */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.cyrivel.sounds.cat.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without a type extra, the sound becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setSound(item, folder, type);
			result = new Intent(RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ERROR);
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			result.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than ringtone or notification goes to the alarms folder.
		File directory = Environment.getExternalStoragePublicDirectory(
				type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
						: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_ALARMS);
		// An existing folder is used as it is, and mkdirs also creates missing parent folders.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		// The copy keeps the last segment of the source's path: source "tones/bell.mp3" becomes
		// bell.mp3 in the target folder and overwrites any file of that name.
		File file = new File(directory, new File(Uri.parse(item.source).getPath()).getName());
		copy(open(item, folder), file);

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For ringtone, notification and alarm types exactly one of the three flags is true; any
		// other type sets none of them.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The media store keeps one entry per path: an earlier one for this path gives way.
		getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path),
				MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		// insert returns null when it fails, and the default sound is then left unchanged.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("Cannot add " + path + " to the media store");
		}
		// Any exception this throws is caught in onHandleIntent and reported as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** The sound's data: an asset at folder/source, else the URL or file that the source names. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets are checked first, then remote URLs, then local files.
		if (item.isAsset()) {
			// With folder "sounds" and source "bell.ogg" the asset path is sounds/bell.ogg; a null
			// or empty folder uses the source alone.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.source : item.source;
			return getAssets().open(path);
		}
		if (item.isRemote()) {
			return new URL(item.source).openStream();
		}
		Uri uri = Uri.parse(item.source);
		return new FileInputStream(uri.getScheme() != null ? uri.getPath() : item.source);
	}

	/**
	 * Closes both streams; the input is closed even when the output file cannot be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
