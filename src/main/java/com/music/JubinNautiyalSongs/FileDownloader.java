/*
 * Fetches FROM_URI over HTTP into the file at TO_PATH and reports each step as a local broadcast.
 * The steps are CANCELLED when the file exists without OVERWRITE, otherwise DOWNLOADING, then one
 * PROGRESS per chunk, then DOWNLOADED or ERROR with an ERROR_MESSAGE. Every broadcast goes through
 * broadcast, which copies all of the start intent's extras onto it. Receivers can therefore tell
 * which download and target file a broadcast concerns without keeping state.
 */
package com.music.JubinNautiyalSongs;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Service that downloads a file over HTTP and reports each step with all of its start extras.
 */
public class FileDownloader extends IntentService {

	/**
	 * Creates the service, named for its worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra("com.music.JubinNautiyalSongs.extra.TO_PATH"));
		// Keep an existing file unless asked to overwrite it
		if (file.exists() && !intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.OVERWRITE", false)) {
			broadcast(intent, new Intent("com.music.JubinNautiyalSongs.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		broadcast(intent, new Intent("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			// Ask for the file
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.music.JubinNautiyalSongs.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Codes of 400 and above end the download before the body is read, so the target file
			// is neither created nor truncated; a 404 gives HTTP 404 followed by the server's
			// reason phrase.
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Refuse the types the caller does not accept
			String type = connection.getContentType();
			ArrayList<String> badTypes = intent.getStringArrayListExtra("com.music.JubinNautiyalSongs.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && badTypes != null) {
				// Parameters are cut off and case is folded, so "text/html; charset=utf-8" is
				// matched as text/html; the check is skipped when the server sends no type or the
				// caller lists none.
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (badTypes.contains(type)) {
					broadcastError(intent, "Unacceptable content type " + type);
					return;
				}
			}
			// Store the body, reporting progress
			long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				// Each read of up to 8192 bytes sends one PROGRESS with the running and total byte
				// counts, so a 30000 byte body gives at least four.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					Intent progress = new Intent("com.music.JubinNautiyalSongs.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.music.JubinNautiyalSongs.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.music.JubinNautiyalSongs.extra.TOTAL_BYTES", total);
					broadcast(intent, progress);
				}
			}
			broadcast(intent, new Intent("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADED"));
		} catch (IOException e) {
			// Drop the partial file
			file.delete();
			broadcastError(intent, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent intent, String message) {
		Intent error = new Intent("com.music.JubinNautiyalSongs.FileDownloader.broadcast.ERROR");
		error.putExtra("com.music.JubinNautiyalSongs.extra.ERROR_MESSAGE", message);
		broadcast(intent, error);
	}

	// Sends a broadcast carrying the start intent's extras
	private void broadcast(Intent intent, Intent bintent) {
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every start extra, so each step carries FROM_URI, TO_PATH and any extras of the
		// caller's own.
		bintent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
