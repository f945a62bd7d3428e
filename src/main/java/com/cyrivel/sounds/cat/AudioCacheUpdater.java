/*
 * Marks a downloaded key in a cache map, loading the map from its file when none is registered,
 * then writes it with the inherited synchronized write and broadcasts SAVED with the request's
 * extras, or ERROR with the key.
 */
package com.cyrivel.sounds.cat;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground IntentService that marks a finished download in the cache file it was started for and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyrivel.sounds.cat.extra.KEY");
		Intent result;
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				// A map read here is not registered, so the change exists only in the written
				// file.
				map = AudioCacheLoader.read(this, filename);
			}
			map.setFileName(key, new File(intent.getStringExtra("com.cyrivel.sounds.cat.extra.PATH")).getName());
			map.setAutoDelete(key, true);
			// DOWNLOADED is set after autoDelete, so this setStatus's trim counts the new
			// download, which may delete an older file or this one.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			write(this, filename, map);
			// All of the request's extras go on, so the service receives AUTOPLAY and its intent.
			result = new Intent("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		} catch (IOException | RuntimeException e) {
			result = new Intent("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.ERROR")
					.putExtra("com.cyrivel.sounds.cat.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
