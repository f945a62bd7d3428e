/*
 * Fetches the /7.html status page from a Shoutcast stream's server and turns its comma-separated
 * line into a StreamMetadata. load makes the HTTP request with ten-second connect and read
 * timeouts, reads the whole body as UTF-8 and passes the text to parse. A non-200 answer or a
 * malformed page gives null rather than an exception, and the connection is always disconnected.
 */
package com.cyrivel.sounds.cat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live Shoutcast stream's statistics and song title from /7.html on the stream's server. */
public class StreamMetadataTask extends MetadataTask<String> {

	private static final int TIMEOUT_MS = 10000;

	public StreamMetadataTask(StreamMetadata.Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata load(String streamUrl) throws Exception {
		// Resolving an absolute path against the stream address keeps its scheme, host and port
		// and drops its own path and query.
		URL url = new URL(new URL(streamUrl), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Shoutcast answers /7.html only to browser-like clients.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return parse(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/** "current,status,peak,max,unique,bitrate,song title" inside the page's tags; null when malformed. */
	static StreamMetadata parse(String page) {
		// Strips every tag, then splits into at most seven parts so commas inside the song title
		// survive; "<body>5,1,9,100,4,128,A, B</body>" gives 5 current listeners, status 1 and the
		// title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		StreamMetadata result = new StreamMetadata();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.songTitle = fields.length > 6 ? fields[6].trim() : "";
		return result;
	}
}
