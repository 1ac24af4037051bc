/*
 * Serializable record for one cache entry, changed field by field by AudioCacheMap; a new item has
 * no file, is not cached, is READY and has progress 0.
 */
package com.music.JubinNautiyalSongs;

import java.io.Serializable;

/**
 * An audio cache entry: its file, whether that file is downloaded, its status and progress.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The states an item passes through.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	// File name in the cache directory, or null
	String fileName;

	// Whether the file is downloaded
	boolean cached;

	// Current status
	Status status = Status.READY;

	// Current progress
	int progress;

	/**
	 * @return an item with no file, not cached and READY
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
