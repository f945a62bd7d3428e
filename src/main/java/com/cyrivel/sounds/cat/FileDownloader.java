/*
 * Runs each download intent on the service's single worker thread. The response is streamed to
 * TO_PATH while the service broadcasts DOWNLOADING and PROGRESS, and then one of DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is recorded in the shared cancelled set on the main thread
 * in onStartCommand, so the running copy loop and any queued requests for that url see it at once.
 * The CANCEL intent itself reaches onHandleIntent after them and clears the url again. Every
 * broadcast carries all of the request's extras.
 */
package com.cyrivel.sounds.cat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads a url to a file over HTTP, one request at a time, and reports through local broadcasts.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.cyrivel.sounds.cat.FileDownloader.action.CANCEL";

	/*
	 * Urls cancelled on the main thread: their downloads queued before the CANCEL end as CANCELLED, and the worker
	 * clears the url when it reaches the CANCEL itself.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken here because onHandleIntent would reach it only after the running download.
		if (CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
		// By the time the CANCEL itself is handled, every request for that url queued before it
		// has already been turned into CANCELLED.
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(url);
			return;
		}
		// A request queued before its CANCEL is dropped without opening a connection.
		if (cancelled.contains(url)) {
			send(intent, "CANCELLED");
			return;
		}
		send(intent, "DOWNLOADING");
		File file = new File(intent.getStringExtra("com.cyrivel.sounds.cat.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra("com.cyrivel.sounds.cat.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 304 or 404, goes to the catch and ends in
			// ERROR.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra("com.cyrivel.sounds.cat.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off and case is lowered before the lookup, so "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type + ": " + url);
			}
			// This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long done = 0;
			// Because this starts at 0, the first chunk always reports progress, since the current
			// time is far past 500 ms.
			long reported = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				// The cancel check runs before each read, so a cancel stops the copy within one
				// 8192-byte chunk; the loop also ends at end of stream.
				for (int n; !cancelled.contains(url) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// At most two progress broadcasts a second.
					if (System.currentTimeMillis() - reported >= 500) {
						reported = System.currentTimeMillis();
						send(new Intent(intent).putExtra("com.cyrivel.sounds.cat.extra.PROGRESS_BYTES", done)
								.putExtra("com.cyrivel.sounds.cat.extra.TOTAL_BYTES", total), "PROGRESS");
					}
				}
			} finally {
				// Both streams are closed before the file is deleted or reported, so a DOWNLOADED
				// file is complete on disk.
				in.close();
				out.close();
			}
			// A cancel that arrived during the copy deletes the partial file.
			if (cancelled.contains(url)) {
				file.delete();
				send(intent, "CANCELLED");
			} else {
				send(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			// A failed download leaves no partial file, and the exception message travels in
			// ERROR_MESSAGE.
			file.delete();
			send(new Intent(intent).putExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Broadcasts the event with all of the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY ...
	 */
	private void send(Intent request, String event) {
		// The action is the broadcast prefix plus the event name, such as ...broadcast.PROGRESS,
		// with CATEGORY_DEFAULT added for intent filters that list it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cyrivel.sounds.cat.FileDownloader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
