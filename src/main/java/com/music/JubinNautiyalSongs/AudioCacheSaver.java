/*
 * Writes the cache map registered with AudioCacheService under the FILENAME extra to the app's
 * private file of that name. It then broadcasts SAVED, or CANCELLED when no map is registered, or
 * ERROR when writing fails, always with the filename. The service stays in the foreground with a
 * notification on channel audio_cache, and AudioCacheUpdater shares its startForeground helper.
 */
package com.music.JubinNautiyalSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that writes the cache map registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Creates the service, named for its worker thread.
	 */
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Keeps a service started with startForegroundService in the foreground.
	 *
	 * @param service the service
	 * @param id its notification's id
	 */
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate so the service is in the foreground once per instance, before
		// onHandleIntent runs any intent on the worker thread.
		startForeground(this, R.id.audio_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		Intent bintent = new Intent("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.SAVED");
		// Nothing to save without a registered map
		if (map == null) {
			bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.CANCELLED");
		} else {
			try {
				map.write(getFileStreamPath(filename));
			} catch (IOException e) {
				bintent.setAction("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.ERROR");
			}
		}
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
