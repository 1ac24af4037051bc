/*
 * Marks one finished download as cached and DOWNLOADED in the cache file named by
 * AUDIO_CACHE_FILENAME, writes that file, then broadcasts SAVED, CANCELLED or ERROR with all of
 * the start intent's extras. It prefers the map registered under that name and otherwise reads the
 * file from disk. This way the download lands in the file it started with, even after another
 * cache file has been loaded.
 */
package com.music.JubinNautiyalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that records a finished download in the cache file that was current when it started.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Creates the service, named for its worker thread.
	 */
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.KEY");
		File file = getFileStreamPath(filename);
		Intent bintent = new Intent("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED");
		try {
			// The registered map of that file, else the one in it
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null && file.exists()) {
				map = AudioCacheMap.read(file);
			}
			// CANCELLED covers a name that is neither registered nor on disk and a map that no
			// longer holds the key; in both cases the file is left untouched.
			if (map == null || !map.contains(key)) {
				bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.CANCELLED");
			} else {
				// Mark it downloaded and save
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.write(file);
			}
		} catch (IOException e) {
			bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.ERROR");
		}
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
