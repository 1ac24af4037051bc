/*
 * Loads a saved cache map from the app's private file named by the FILENAME extra and registers it
 * with AudioCacheService under that name. It then reports the outcome by local broadcast. The
 * broadcast always carries the filename, and it echoes the MERGE_AND_DELETE flag (false when
 * absent) so a receiver can decide what to do with the loaded map.
 */
package com.music.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that reads the cache file FILENAME and registers its map under that name.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Creates the service, named for its worker thread.
	 */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// The action starts as the success case and is replaced only on a failing branch, so each
		// intent produces exactly one broadcast with one outcome.
		Intent bintent = new Intent("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.LOADED");
		// Files marked not found are not read again
		if (AudioCacheService.wasNotFound(this, filename) || !file.exists()) {
			bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} else {
			try {
				// read also turns an unknown class or a stream holding something other than a map
				// into an IOException, so all of those end as ERROR with nothing registered.
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
			} catch (IOException e) {
				bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.ERROR");
			}
		}
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", filename);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
