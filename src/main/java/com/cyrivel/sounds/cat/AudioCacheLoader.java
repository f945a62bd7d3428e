/*
 * Runs on the IntentService worker thread: takes a file name from the request, reads the saved
 * cache map unless a not-found flag is recorded for it, registers the map with AudioCacheService,
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR locally with the request's extras.
 */
package com.cyrivel.sounds.cat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache map saved by AudioCacheSaver from the app's private files and registers it.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
		// FILE_NOT_FOUND is the default, so a recorded not-found flag and a missing file give the
		// same answer.
		String result = "FILE_NOT_FOUND";
		if (!AudioCacheService.readNotFoundFlag(this, filename)) {
			try {
				AudioCacheService.registerMap(filename, read(this, filename));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				// result stays FILE_NOT_FOUND
			} catch (IOException | RuntimeException e) {
				// The caught RuntimeException includes the IllegalArgumentException that valueOf
				// throws on an unknown status name, which gives ERROR.
				result = "ERROR";
			}
		}
		// The request's extras, FILENAME and MERGE_AND_DELETE, go back with the answer.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/**
	 * Reads the map in the format that AudioCacheSaver.write writes.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// Records are put straight into items, bypassing trim, so loading never deletes files even
		// past the size limit.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.filename = in.readUTF();
				item.pinned = in.readBoolean();
				item.autoDelete = in.readBoolean();
				item.priority = in.readInt();
				item.position = in.readInt();
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}
}
