/*
 * Holds the audio cache's entries by key and answers lookups about them. It also picks unused file
 * names under the audio folder of java.io.tmpdir and serializes the whole map with Java object
 * streams. Entries live in a ConcurrentHashMap so the service and worker threads can both touch
 * them. Both listeners are transient, so a map returned by read has neither until a caller sets
 * them. addItem and merge share deleteReplacedFile, which deletes an entry's old file whenever its
 * file name changes and tells the delete listener. Lookups on a missing or null key give false, an
 * empty item or an empty path rather than throwing.
 */
package com.music.JubinNautiyalSongs;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key, saved to and loaded from a cache file.
 */
public class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Listener for the deletion of an item's file.
	 */
	interface EntryDeleteListener {
		void onEntryDeleted(String key, String path, boolean success);
	}

	// A map that holds nothing
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Items by key; the saver and updater write them from a worker thread
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	// Listeners, not saved with the map
	transient EntryDeleteListener deleteListener;
	transient StatusListener statusListener;

	AudioCacheMap(EntryDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// The item of a key, or null
	private CacheItem find(String key) {
		// ConcurrentHashMap.get throws on a null key, so null is treated here as not found before
		// the lookup.
		return key != null ? items.get(key) : null;
	}

	boolean contains(String key) {
		return find(key) != null;
	}

	boolean isCached(String key) {
		CacheItem item = find(key);
		return item != null && item.cached;
	}

	CacheItem getItem(String key) {
		CacheItem item = find(key);
		// A missing key gives a fresh item, never null, so a caller that writes to it leaves the
		// map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	String getPath(String key) {
		CacheItem item = find(key);
		if (item == null || item.fileName == null) {
			// An empty string rather than null, both for no entry and for an entry without a file;
			// new File("") never exists, which callers and the test rely on.
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * @return the folder "audio" in the app's cache directory, which Android sets as java.io.tmpdir
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * @param uri the file's URI
	 * @return a name that no item and no file in the directory uses, with the URI's extension
	 */
	String generateFileName(String uri) {
		// Keep the extension of the URI's last path segment
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? segment.substring(dot) : "";
		// Take the first unused name
		for (int i = 1; ; i++) {
			// Counts up from a1 until a name is neither held by an item nor present on disk: with
			// a1.mp3 held and a2.mp3 on disk the result is a3.mp3, while a1.ogg is still free
			// because names are compared whole.
			String name = "a" + i + extension;
			if (!isUsed(name) && !new File(getDirectory(), name).exists()) {
				return name;
			}
		}
	}

	// Whether an item has the file name
	private boolean isUsed(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the item, or gives it a new file that is not cached until its download ends.
	 */
	void addItem(String key, String fileName) {
		// computeIfAbsent reuses an existing item, so its status and progress carry over to the
		// new file.
		CacheItem item = items.computeIfAbsent(key, k -> new CacheItem());
		// Must run before fileName is overwritten, because it reads the old name from the item.
		deleteReplacedFile(key, item, fileName);
		item.fileName = fileName;
		item.cached = false;
	}

	// Deletes an item's file when another takes its place, and reports it
	private void deleteReplacedFile(String key, CacheItem item, String fileName) {
		// Nothing is deleted when the item had no file or keeps the same name; a failed delete is
		// still reported, with success false.
		if (item.fileName != null && !item.fileName.equals(fileName)) {
			File file = new File(getDirectory(), item.fileName);
			if (file.exists()) {
				boolean success = file.delete();
				if (deleteListener != null) {
					deleteListener.onEntryDeleted(key, file.getPath(), success);
				}
			}
		}
	}

	/**
	 * Sets an item's status, creating the item when missing.
	 */
	void setStatus(String key, CacheItem.Status status) {
		// Unlike setCached and setProgress, this creates the item, so a key can have a status
		// before it has any file.
		CacheItem item = items.computeIfAbsent(key, k -> new CacheItem());
		item.status = status;
		// Let the listener know
		if (statusListener != null) {
			// Fires on every call, even when the status is unchanged, on the calling thread.
			statusListener.onStatusChanged(key, status);
		}
	}

	void setCached(String key, boolean cached) {
		CacheItem item = find(key);
		if (item != null) {
			item.cached = cached;
		}
	}

	void setProgress(String key, int progress) {
		CacheItem item = find(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * Takes in the newer entries of another map; one with no file keeps an entry here that has one.
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(entry.getKey());
			if (mine != null) {
				// Example: if key K here has a1.mp3 and the other map's K has no file, K stays as
				// it is; if theirs has c.mp3, a1.mp3 is deleted from disk and K takes their item
				// object, which both maps then hold.
				if (theirs.fileName == null && mine.fileName != null) {
					continue;
				}
				deleteReplacedFile(entry.getKey(), mine, theirs.fileName);
			}
			items.put(entry.getKey(), theirs);
		}
	}

	/**
	 * Reads a map written by write.
	 */
	static AudioCacheMap read(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (AudioCacheMap) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the map to a file.
	 */
	void write(File file) throws IOException {
		// FileOutputStream truncates the file, so the previous map is replaced whole; the
		// transient listeners are not written.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		}
	}
}
