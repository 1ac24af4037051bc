package com.music.JubinNautiyalSongs;

/**
 * Listener for changes of a cache item's status.
 */
public interface StatusListener {

	/**
	 * @param key the item's URI
	 * @param status the item's new status
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
