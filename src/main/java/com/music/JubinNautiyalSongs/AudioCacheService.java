package com.music.JubinNautiyalSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing audio caching.
 */
public class AudioCacheService extends Service implements CacheOperations {

	// The broadcaster
	LocalBroadcastManager broadcaster;


	// Static cache key map
	private static Map<String,AudioCacheMap> cacheMaps;

	// Current cache name
	String currentFileName = "";

	// Base download notification builder
	private NotificationCompat.Builder notificationBuilder;

    // Pending downloads
    private Set<String> pendingDownloads;

	// Deletion callback
	private AudioCacheMap.EntryDeleteListener deleteCallback = new AudioCacheMap.EntryDeleteListener() {
        @Override
		public final void onEntryDeleted(String key, String path, boolean success) {
			// A failed delete reports the path through the error message, so the entry's key and
			// file stay identifiable.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Status listener
	private StatusListener externalListener;

	// Internal status listener
	private StatusListener statusListener = new StatusListener() {
        @Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			// Update last activity time
			lastActivityTime = System.currentTimeMillis();

			// Let listeners know
			Intent intent = new Intent();
			// Listeners get the status as its enum name, so renaming a CacheItem.Status constant
			// changes what they receive.
			intent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.music.JubinNautiyalSongs.extra.STATUS", status.name());
			intent.putExtra("com.music.JubinNautiyalSongs.extra.FILE", key);
			broadcaster.sendBroadcast(intent);
			// Update external listener as well
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

    // Pending save name
    private String pendingSaveName;

    // Last save time
    private long lastSaveTime;

	// Last activity time
	private long lastActivityTime;

	// Data saver receiver
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Broadcast receiver for AudioCacheSaver
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				// Only the save this service started is acknowledged. Once pendingSaveName is
				// reset, a repeated SAVED for the same name is ignored.
				if (filename != null && filename.equals(pendingSaveName)) {
                    // Update save time
                    lastSaveTime = System.currentTimeMillis();
					// Let listeners know
					Intent bintent = new Intent();
					bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bintent);
					// Reset our pendingSave
					pendingSaveName = "";
					// Start any pending load
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						// A queued load starts only after the pending save ends, whether it
						// succeeded, was cancelled or failed. loadCache also clears the queue
						// entry itself when the names match.
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// Let listeners know
					broadcastCancelled(filename);
					// Reset our pendingSave
					pendingSaveName = "";
					// Start any pending load
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					// Let listeners know
					broadcastGenericError();
					// Reset our pendingSave
					pendingSaveName = "";
					// Start any pending load
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	// Data load receiver
	private AudioCacheLoaderReceiver loaderReceiver;

	// Pending cache load
	private String pendingLoadName;

	// Queued pending cache load
	private String queuedLoadName = "";

	/**
	 * Broadcast receiver for AudioCacheLoader
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");

				// Check what we should do
				boolean mergeAndDelete = intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete loads fold a secondary cache file into the registered map for
				// that name. That map then becomes the current map under currentFileName, the file
				// is deleted, and the name is marked not found so it is not loaded again. LOADED
				// is broadcast only when such a registered map existed.
				if (mergeAndDelete) {
					// The loaded map data should merge with any data in
					// the cache map by the same name, and the file should be deleted
					boolean merged = false;
					// If not the same file currently initialized
					if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
						// See if we already have a cache map for this file
						AudioCacheMap map = getCacheMap(filename);
						if (map != null) {
							// Update map with callbacks
							map.deleteListener = deleteCallback;
							map.statusListener = statusListener;
							// If we have new data to merge with
							if (map != cacheMap && cacheMap != null) {
								// Merge new data in
								map.merge(cacheMap);
							}
							// Save map as current map
							cacheMap = map;
							// Update static map for current filename
							registerCacheMap(currentFileName, cacheMap);
							// Delete the file
							File loadedFile = AudioCacheService.this.getFileStreamPath(filename);
							if (loadedFile.exists()) {
								(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
									public final void onDeleted(boolean success) {
									}
								})).execute(loadedFile.getAbsolutePath());
							}
							// Update shared prefs to prevent any further attempts to load this file
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null && filename.length() > 0) {
								// The secondary name is unregistered, so its map now lives only
								// under currentFileName.
								cacheMaps.remove(filename);
							}
							merged = true;
						}
					}
					if (merged) {
						// Update last activity time
						lastActivityTime = System.currentTimeMillis();
						// Let listeners know
						broadcastLoaded(filename);
					}
				} else {
					// Ensure this is for the currentFileName
					if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
						// Initialize as cacheMap
						selectCacheFile(filename, true);
						// Clear any queued pending load
						if (filename.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						// Update last activity time
						lastActivityTime = System.currentTimeMillis();
						// Let listeners know
						broadcastLoaded(filename);
						// Reset our pendingLoad
						pendingLoadName = "";
					} else if (filename != null && filename.equals(pendingLoadName)) {
						// A load of a file switched away from ends here. Its map stays registered
						// for the next selection of that file.
						pendingLoadName = "";
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadName)) {
					// Let listeners know
					broadcastCancelled(filename);
					// Reset our pendingLoad
					pendingLoadName = "";
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				// A missing secondary file is only recorded in the preferences; listeners get no
				// error, since no load of theirs is pending.
				if (intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false)) {
					// Mark filename as not found
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Ensure this is for the pending load
					if (filename != null && filename.equals(pendingLoadName)) {
						// Let listeners know
						broadcastGenericError();
						// Reset our pendingLoad
						pendingLoadName = "";
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get filename
				String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.MERGE_AND_DELETE", false)) {
					// Ensure this is for the pending load
					if (filename != null && filename.equals(pendingLoadName)) {
						// Let listeners know
						broadcastGenericError();
						// Reset our pendingLoad
						pendingLoadName = "";
					}
				}
			}
		}
	}

	// File downloader receiver
	private FileDownloaderReceiver downloaderReceiver;

	// Active download counter and notification manager
	private int activeDownloads;
	private NotificationManager notificationManager;

	/**
	 * Broadcast receiver for FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			// Get action and extras
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME");
			// Events tagged with another cache file are still handled below when the key exists in
			// the current map.
			final boolean isCacheCurrentFile = cacheFilename != null && cacheFilename.equals(currentFileName);
			// Check what we got
			if ("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Downloading occurred
				final String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
				// If valid Resource
				if (key != null && key.length() > 0) {
					// If not isCacheCurrentFile, ensure it belongs to the main cache...
					if (isCacheCurrentFile || cacheMap.contains(key)) {
						// Get destination
						String path = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.TO_PATH");
						// Item should exist, update its status
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Track download
						trackPendingDownload(key);
						// Let listeners know
						Intent bintent = new Intent();
						bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.DOWNLOADING");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.music.JubinNautiyalSongs.extra.FROM_URI", key);
						bintent.putExtra("com.music.JubinNautiyalSongs.extra.TO_PATH", path);
						broadcaster.sendBroadcast(bintent);
					}
				}
			}
			if ("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Download completed
				final String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
				// If valid Resource
				if (key != null && key.length() > 0) {

					// If not isCacheCurrentFile, ensure it belongs to the main cache...
					if (isCacheCurrentFile || cacheMap.contains(key)) {

						// Get destination
						String path = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.TO_PATH");

						// Item should exist, update its status
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Perform autoplay if marked
                        if (intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Let listeners know
                        boolean isDownload = isCacheCurrentFile || isDownloading(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isDownloading treats null as
                                // empty, and trackPendingDownload recreates it.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
						// If notification is required
                        if (isDownload) {
                            // Decrement and update active downloads
                            activeDownloads--;
                            // The counter is clamped at zero. When the last tracked download ends,
                            // unsaved changes are saved and the foreground notification is
                            // removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
					}

					// If not for the current file, let the updater record the download in its cache file
					if (!isCacheCurrentFile) {
						// Get destination
						String path = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.TO_PATH");
						// If valid destination
						if (cacheFilename != null && cacheFilename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
							// Create intent
							Intent sintent = new Intent("com.music.JubinNautiyalSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// Include original extras
							if (intent != null) {
								sintent.putExtras(intent.getExtras());
							}
							// Add updated extras
							sintent.putExtra("com.music.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							// These are put after the copied extras, so they override any extras
							// with the same name.
							sintent.putExtra("com.music.JubinNautiyalSongs.extra.KEY", key);
							sintent.putExtra("com.music.JubinNautiyalSongs.extra.PATH", path);
							// Enqueue task
                            ContextCompat.startForegroundService(AudioCacheService.this, sintent);
						}
					}
				}
			}else if ("com.music.JubinNautiyalSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress
				final String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
				// If destination Uri is valid
				if (key != null && key.length() > 0) {
					// If not isCacheCurrentFile, ensure it belongs to the main cache...
					if (isCacheCurrentFile || cacheMap.contains(key)) {
						// Get progress
						long progress = intent.getLongExtra("com.music.JubinNautiyalSongs.extra.PROGRESS_BYTES", 0);
						// Get total bytes
						long total = intent.getLongExtra("com.music.JubinNautiyalSongs.extra.TOTAL_BYTES", 0);
						// Get filename
						String path = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.TO_PATH");
						// Keep only the last path segment for the notification. For example,
						// "/data/cache/a1.mp3" becomes "a1.mp3". A path with no separator is kept
						// whole, and a null path becomes empty.
						if (path == null) {
							path = "";
						} else {
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								path = path.substring(index + 1);
							}
						}
						// Update progress indicator
						Notification note = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Uses the same id as startForeground, so progress replaces the foreground
						// notification rather than adding another.
						notificationManager.notify(R.id.audio_download_notification, note);
						// Not updating cache map progress here...
					}
				}
			} else if ("com.music.JubinNautiyalSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancelled
				final String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
				// If valid Resource
				if (key != null && key.length() > 0) {
					// If not isCacheCurrentFile, ensure it belongs to the main cache...
					if (isCacheCurrentFile || cacheMap.contains(key)) {
						// Item should exist, update its status if it does
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					}
					// Let listeners know, if necessary
					// Untracked keys change only their status. The counter and foreground
					// state are left alone. A tracked download of a file switched away from
					// ends here too.
					if (isCacheCurrentFile || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
						// Decrement and update active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Stop tracking
							activeDownloads = 0;
							saveIfChanged();
							// Let's stop service and notify
							stopForeground(true);
						}
					}
				}
			} else if ("com.music.JubinNautiyalSongs.FileDownloader.broadcast.ERROR".equals(action)) {
				// Error
				final String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
				// If key exists is valid
				if (key != null && key.length() > 0) {
					// If not isCacheCurrentFile, ensure it belongs to the main cache...
					if (isCacheCurrentFile || cacheMap.contains(key)) {
						// Item should exist, update its status
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						// Get message
						String msg = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							// Let listeners know
							broadcastError(key, msg);
						// Let listeners know
						} else {
							broadcastGenericError();
						}
					}
					// Let listeners know
					if (isCacheCurrentFile || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
						// Decrement and update active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Stop tracking
							activeDownloads = 0;
							saveIfChanged();
							// Let's stop service and notify
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Data updater receiver
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Broadcast receiver for AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Get key
				String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.KEY");
				// If valid
				if (key != null && key.length() > 0) {
					// Get destination
					String path = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.PATH");
                    // Perform autoplay if marked
                    if (intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Let listeners know
					// DOWNLOADED is broadcast either way. Only tracked keys lower the counter.
					if (isDownloading(key)) {
	                    if (pendingDownloads != null) {
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty()) {
	                            pendingDownloads = null;
	                        }
	                    }
						broadcastDownloaded(key, path);
						// Decrement and update active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Stop tracking
							activeDownloads = 0;
							saveIfChanged();
							// Let's stop service and notify
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Get key
				String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.KEY");
				// If valid
				if (key != null && key.length() > 0) {
					// Let listeners know
					if (isDownloading(key)) {
	                    if (pendingDownloads != null) {
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty()) {
	                            pendingDownloads = null;
	                        }
	                    }
						// Decrement and update active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Stop tracking
							activeDownloads = 0;
							saveIfChanged();
							// Let's stop service and notify
							stopForeground(true);
						}
					}
				}
			} else if ("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Get key
				String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					// Let listeners know
					if (isDownloading(key)) {
	                    if (pendingDownloads != null) {
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty()) {
	                            pendingDownloads = null;
	                        }
	                    }
						// Decrement and update active downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Stop tracking
							activeDownloads = 0;
							saveIfChanged();
							// Let's stop service and notify
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the registered AudioCacheMap for a given file by name, or null if none is registered.
	 * 
	 * @param filename
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name or before any map has been registered.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Returns whether a given file was marked as not found in the shared preferences.
	 * 
	 * @param filename
	 */
	static boolean wasNotFound(Context context, String filename) {
		// filename must not be null here, unlike markNotFound, which accepts null.
		if (filename.length() > 0) {
			// The preference file and the "notfound_" prefix must match markNotFound. For example,
			// "songs" is stored as "notfound_songs".
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Marks a given file as not found in the shared preferences.
	 * 
	 * @param filename
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply writes asynchronously, but later reads in this process already see the
					// value.
					editor.apply();
				}
			}
		}
	}

    /**
     * Registers a given cache map by name in the static map,
     * or removes the entry if the map is null.
     *
     * @param filename
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The static map is created on first registration. ConcurrentHashMap rejects null keys
            // and values, and the checks here keep both out.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Private cache map used for accessing resources
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);


    /**
     * A save for a name already pending is not restarted. pendingSaveName is cleared only by a
     * saver broadcast, onCreate or onDestroy.
     */
    private void startSaver(String saveName, AudioCacheMap map) {
        if (saveName != null && saveName.length() > 0 && map != null) {
            // If we are not already trying this save
            if (!saveName.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Register map so the saver can find it
                registerCacheMap(saveName, map);
                intent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", saveName);
                // Update pendingSave resource name
                pendingSaveName = saveName;
                // Start the saver
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
	/**
		 * Starts the process of saving the data.
		 * 
		 * Will only actually call the saving op if it is not already
		 * running any operations on the desired resource.
		 *
		 * @param saveName
		 */
	final void saveCache(String saveName) {
		startSaver(saveName, cacheMap);
	}

		/**
		 * Starts the process of loading the data.
		 * 
		 * Will only actually call the loading op if it is not already
		 * running any operations on the desired resource.
		 *
		 * @param loadName
		 */
	final void loadCache(String loadName) {
		if (loadName != null && loadName.length() > 0) {
			// A load of a file being saved waits until the save ends
			if (loadName.equals(pendingSaveName)) {
				queuedLoadName = loadName;
			// If we are not already trying this load
			} else if (!loadName.equals(pendingLoadName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", loadName);
				// Update pendingLoad resource name
				pendingLoadName = loadName;
				// Start the loader
				startService(intent);
                // Ensure is not already queued
                if (loadName.equals(queuedLoadName)) {
                    queuedLoadName = "";
                }
            }
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		// Only update status
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		// Only update progress
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		// Only update flag
		if (cacheMap != null) {
			cacheMap.setCached(key, flag);
		}
	}
	
	@Override
	public final boolean enqueueDownload(String fileUri) {
		return downloadFile(fileUri, false, false, null);
	}

	@Override
	public final boolean downloadFile(final String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// If already downloading, done...
		if (isDownloading(fileUri)) {
			return true;
		}
		if (cacheMap != null) {
			if (fileUri != null && fileUri.length() > 0) {
				// If not overwriting, should not download things that exist already
				if (!overwrite && cacheMap.isCached(fileUri)) {
					// Get file path
					String path = cacheMap.getPath(fileUri);
					File cachedFile = new File(path);
					if (cachedFile.exists()) {
						// Set as ready
						cacheMap.setStatus(fileUri, CacheItem.Status.READY);
						// Let listeners know
						Intent bintent = new Intent();
						bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.music.JubinNautiyalSongs.extra.FROM_URI", fileUri);
						bintent.putExtra("com.music.JubinNautiyalSongs.extra.TO_PATH", path);
						broadcaster.sendBroadcast(bintent);
						// Done
						return true;
					}
				}
				// Without a network no status changes and the call returns false.
				if (NetworkChecker.isAvailable()) {
					// Create new item to begin downloading
					// When downloading is complete item will be asynchronously updated as well...
					cacheMap.setStatus(fileUri, CacheItem.Status.QUEUED);

					// Ensure cache directory exists
					File cacheDirectory = new File(cacheMap.getDirectory());
					cacheDirectory.mkdirs();
					
					// Start new download task immediately
					String cacheFilename = cacheMap.generateFileName(fileUri);
					// Create cache item
					cacheMap.addItem(fileUri, cacheFilename);
					// Start downloading file
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.music.JubinNautiyalSongs.extra.FROM_URI", fileUri);
					intent.putExtra("com.music.JubinNautiyalSongs.extra.TO_PATH", cacheMap.getPath(fileUri));
					intent.putExtra("com.music.JubinNautiyalSongs.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY", autoplay);
					// Each download carries the cache file that was current when it started, so
					// the receiver can tell whether the completion belongs to the map still in use
					// or must go to AudioCacheUpdater for a file switched away from since.
					intent.putExtra("com.music.JubinNautiyalSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
	                intent.putExtra("com.music.JubinNautiyalSongs.extra.TIMESTAMP", System.currentTimeMillis());
					// Add intent if requested
					if (autoplayIntent != null) {
						intent.putExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// Do not overwrite existing files
					intent.putExtra("com.music.JubinNautiyalSongs.extra.OVERWRITE", false);
					// Add special mode to not accept HTML documents in response
					ArrayList<String> badTypes = new ArrayList<String>();
					// Responses of type text/html are refused, so a web page returned instead of
					// audio is not stored as the file.
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.music.JubinNautiyalSongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					// Update notification
					Notification note = getNotificationBuilder().setContentText("").build();
					activeDownloads++;
					startForeground(R.id.audio_download_notification, note);
					// Start the downloader
					startService(intent);
					// Add as a pending download
					trackPendingDownload(fileUri);
					// Done
					return true;
				}
			}
		}
		// Could not download
		return false;
	}

	/**
	 * Tracks a given key as a pending download.
	 *
	 * @param key
	 */
	private void trackPendingDownload(String key) {
		// The set is created lazily, since pendingDownloads is null whenever nothing is pending.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	final boolean isDownloading(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

    public final boolean deleteItem(final String key) {

        // Verify that file can be cached and cache map available
        if (cacheMap != null && key != null && key.length() > 0) {
            // Returns true whenever the item was cached and the network available, even before an
            // asynchronous delete finishes. Otherwise returns false.
            if (NetworkChecker.isAvailable()) {
                // If item exists
                if (cacheMap.isCached(key)) {
                    // Get file path
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        // If file exists
                        if ((new File(path)).exists()) {
                            // Delete file, and remove from cache map if successful
                            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    // The cached flag is cleared only after the file is actually
                                    // deleted.
                                    if (success) {
                                        // Remove from cache
                                        cacheMap.setCached(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);
                                        // Let listeners know
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                        } else {
                            // Remove from cache
                            cacheMap.setCached(key, false);
							// The file is already gone, so only the flags are reset and no DELETED
							// broadcast is sent.
							cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    // Nested check is done
                    return true;
                }
            }
        }
        return false;
    }

	////////////////////////////////////////////////////////////////////////////
	// Broadcasts
	////////////////////////////////////////////////////////////////////////////
	final void broadcastDeleted(String key, String path) {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.DELETED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FROM_URI", key);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.TO_PATH", path);
		broadcaster.sendBroadcast(bintent);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.DOWNLOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FROM_URI", key);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.TO_PATH", path);
		broadcaster.sendBroadcast(bintent);
	}
	final void broadcastLoaded(String filename) {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.LOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(bintent);
	}
	final void broadcastCancelled(String filename) {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.CANCELLED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(bintent);
	}
	final void broadcastError(String key, String message) {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.ERROR_MESSAGE", message);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILE", key);
		broadcaster.sendBroadcast(bintent);
	}
	final void broadcastGenericError() {
		Intent bintent = new Intent();
		bintent.setAction("com.music.JubinNautiyalSongs.AudioCache.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.music.JubinNautiyalSongs.extra.FILE", "");
		broadcaster.sendBroadcast(bintent);
	}

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused for every notification. Changes to it persist into later builds.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// Callers always get an item, never null, even when no map is held.
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	////////////////////////////////////////////////////////////////////////////
	// Service lifecycle
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Overrides the service onBind(Intent intent) method.
	 *
	 * @see android.app.Service
	 * @see android.os.IBinder
	 *
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * @see android.app.Service
	 * @see android.os.IBinder
	 *
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
	        startSaver(currentFileName, cacheMap);
		}
	}

    private boolean hasUnsavedChanges() {
	    // Changes are unsaved when activity happened after the last confirmed save. For example,
	    // activity at 1000 ms and save at 900 ms gives true. Both start at 0, so nothing counts as
	    // changed before the first status change or load.
	    return lastActivityTime > lastSaveTime;
    }

	/**
	 * Overrides the service onCreate method.
	 */
	@Override
	public void onCreate() {
		// Ensure super is called
		super.onCreate();
		// Local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Initialize notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Initialize notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one used in getNotificationBuilder. The channel must exist
            // before startForeground posts a notification on it.
            final String channelId = "audio_cache";
            // Low importance keeps progress updates silent.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
		// Ensure a private cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			// Private cache map
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// Update status listener
		cacheMap.statusListener = statusListener;
		// Create receiver
		if (downloaderReceiver == null) {
			// Create filter
			final IntentFilter filter = new IntentFilter("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.music.JubinNautiyalSongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.music.JubinNautiyalSongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.music.JubinNautiyalSongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.music.JubinNautiyalSongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Create receiver
		if (saverReceiver == null) {
			// Create filter
			final IntentFilter filter = new IntentFilter("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Starts with no save pending, so the first startSaver for any name goes ahead.
				pendingSaveName = "";
			}
		}
		// Create receiver
		if (loaderReceiver == null) {
			// Create filter
			final IntentFilter filter = new IntentFilter("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				pendingLoadName = "";
			}
		}
		// Create receiver
		if (updaterReceiver == null) {
			// Create filter
			final IntentFilter filter = new IntentFilter("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.music.JubinNautiyalSongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public void onDestroy() {
		// Unregister downloader receiver
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister saver receiver
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		// Unregister loader receiver
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		// Unregister updater receiver
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
        // Save data if changed
        saveIfChanged();
		// Clear resources
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Clear cacheMap reference
		cacheMap = null;
		// Ensure super is called
		super.onDestroy();
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public void onLowMemory() {
		// Ensure super is called
		super.onLowMemory();
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check which action is required
		final String action = intent.getAction();
		// If initializing data-set
		if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.START")) {
			// Nothing to do
		// If saving cache
		} else if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.SAVE_CACHE")) {
			// Save data
			String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
			// An empty or missing name falls back to the selected file. If none is selected,
			// startSaver ignores the empty name.
			if (filename == null || filename.length() == 0) {
				filename = currentFileName;
			}
            // ONLY_IF_CHANGED skips the save when nothing happened since the last confirmed save.
            if (intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
		// If loading cache
		} else if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFileName;
			}
			// Switch to another cache file first
			if (!filename.equals(currentFileName)) {
				selectCacheFile(filename, false);
			}
			// Load data asynchronously, do not wait...
			loadCache(filename);
		// If updating item key-value pairs
		} else if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.SET_ITEM")) {
			String key = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
			// Set each value the intent holds
			if (intent.hasExtra("com.music.JubinNautiyalSongs.extra.STATUS")) {
				setItemStatus(key, CacheItem.Status.valueOf(intent.getStringExtra("com.music.JubinNautiyalSongs.extra.STATUS")));
			}
			if (intent.hasExtra("com.music.JubinNautiyalSongs.extra.PROGRESS")) {
				setItemProgress(key, intent.getIntExtra("com.music.JubinNautiyalSongs.extra.PROGRESS", 0));
			}
			if (intent.hasExtra("com.music.JubinNautiyalSongs.extra.FLAG")) {
				setItemFlag(key, intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.FLAG", false));
			}
		// If downloading file
		} else if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.JubinNautiyalSongs.extra.AUTOPLAY_INTENT");
			downloadFile(fileUri, overwrite, autoplay, autoplayIntent);
		// If deleting file
		} else if (action.equals("com.music.JubinNautiyalSongs.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.music.JubinNautiyalSongs.extra.FROM_URI");
			deleteItem(fileUri);
		}
		// The system does not recreate the service after killing it. Pending work resumes only on
		// the next explicit start.
		return START_NOT_STICKY;
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	////////////////////////////////////////////////////////////////////////////
	// AudioCacheService
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param filename name of audio cache file to switch to, or create to
     * @param merge true to merge the current map into an already registered map for the file
	 */
	final void selectCacheFile(String filename, boolean merge) {
		// With no registered map, a fresh map is registered first and then filled asynchronously.
		// Its LOADED broadcast calls back here with merge set.
		AudioCacheMap map = getCacheMap(filename);
		// Update internal structures
		if (map == null) {
			// Ensure is generic private cache map
			cacheMap = new AudioCacheMap(deleteCallback);
			// Set status listener
			cacheMap.statusListener = statusListener;
			// Register empty map
			registerCacheMap(filename, cacheMap);
			// Load from file
			loadCache(filename);
		} else {
			// Update map with callbacks
			map.deleteListener = deleteCallback;
			map.statusListener = statusListener;
			// If not took same cache map
			if (merge && cacheMap != null && map != cacheMap) {
				// Merge cache maps together
				map.merge(cacheMap);
			}
			// Use as cacheMap
			cacheMap = map;
		}
		// Update currentFile
		currentFileName = filename;
	}
}
