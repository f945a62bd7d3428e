/*
 * Saves a registered cache map to private storage in a fixed binary layout, which
 * AudioCacheLoader.read reads back field by field in the same order. Each start runs in the
 * foreground with a notification on the audio_cache channel, the intent is handled on the worker
 * thread, and the outcome goes out as a local SAVED or ERROR broadcast carrying the file name.
 */
package com.cyrivel.sounds.cat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Foreground IntentService that writes the cache map registered under a file name to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started through startForegroundService, so each start goes to the foreground on the service's channel.
		startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
		// A file name with no registered map gives ERROR without touching the file.
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				// result stays ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename));
	}

	/**
	 * Writes the record count, then each key and record; synchronized so that the saver and the updater never write at once.
	 */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// The snapshot copy keeps the count written first equal to the number of records written
		// after it, even if the map changes meanwhile.
		Map<String, CacheItem> items = new HashMap<>(map.items);
		DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeUTF(item.filename);
				out.writeBoolean(item.pinned);
				out.writeBoolean(item.autoDelete);
				out.writeInt(item.priority);
				out.writeInt(item.position);
			}
		} finally {
			out.close();
		}
	}
}
