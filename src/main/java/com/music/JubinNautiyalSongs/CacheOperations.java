package com.music.JubinNautiyalSongs;

import android.app.PendingIntent;

/**
 * Operations on the audio cache, offered to bound clients.
 */
public interface CacheOperations {

	/**
	 * @param key the item's URI
	 * @return the item, or an empty one when the key is not in the cache
	 */
	CacheItem getItem(String key);

	/**
	 * @param key the item's URI
	 * @return true when the cache holds an item for the key
	 */
	boolean hasItem(String key);

	/**
	 * @param key the item's URI
	 * @return true when the item's file is downloaded
	 */
	boolean isCached(String key);

	/**
	 * @param key the item's URI
	 * @return the path of the item's file, or "" when it has none
	 */
	String getItemPath(String key);

	/**
	 * @param key the item's URI
	 * @param status the item's new status
	 */
	void setItemStatus(String key, CacheItem.Status status);

	/**
	 * @param key the item's URI
	 * @param progress the item's new progress
	 */
	void setItemProgress(String key, int progress);

	/**
	 * @param key the item's URI
	 * @param flag whether the item is cached
	 */
	void setItemFlag(String key, boolean flag);

	/**
	 * Downloads a file into the cache, unless it is there already.
	 *
	 * @param fileUri the file's URI, which is the item's key
	 * @return false when no download could be started
	 */
	boolean enqueueDownload(String fileUri);

	/**
	 * Downloads a file into the cache.
	 *
	 * @param fileUri the file's URI, which is the item's key
	 * @param overwrite true to download it even when it is cached
	 * @param autoplay true to send autoplayIntent when the download completes
	 * @param autoplayIntent the intent that plays the file, or null
	 * @return false when no download could be started
	 */
	boolean downloadFile(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
