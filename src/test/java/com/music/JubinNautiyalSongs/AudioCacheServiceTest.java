/*
 * Robolectric tests that drive AudioCacheService through Host, by sent intents and by direct
 * calls, against a real HttpServer on a free local port. The handler gives each .mp3 path a 30000
 * byte body seeded by the path, so song() can recompute the expected bytes. .html paths get
 * text/html, .txt paths get 404, and /cut.mp3 drops the connection mid-body. Tests check Host's
 * recorded broadcast names, its last broadcast of an action, the service's state and the files on
 * disk. Each test gets a fresh Host and server.
 */
package com.music.JubinNautiyalSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Each job of the audio cache, driven as the app drives it, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws IOException {
		// Songs are bytes made from their path, cut short for cut.mp3; page.html is a web page; anything else is missing
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith(".mp3") ? song(path) : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg"
					: path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain");
			boolean cut = path.equals("/cut.mp3");
			// A length of 0 makes HttpServer send a chunked body, so for cut.mp3 the client has no
			// length to check and sees only the broken stream.
			exchange.sendResponseHeaders(path.endsWith(".txt") ? 404 : 200, cut ? 0 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.flush();
			if (cut) {
				// The connection drops before the body ends
				throw new IOException("cut");
			}
			out.close();
		});
		server.start();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.destroy();
		server.stop(0);
	}

	private static byte[] song(String path) {
		byte[] bytes = new byte[30000];
		// Seeding Random with the path's hash yields the same bytes on every call, so a stored
		// file can be compared with a fresh copy.
		new Random(path.hashCode()).nextBytes(bytes);
		return bytes;
	}

	private String url(String path) {
		// The server was created on port 0, so the port the system picked is read back here.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	private void assertHolds(String path, String key) throws IOException {
		assertTrue(host.service.isCached(key));
		// Compares the stored file with the bytes the server sends for that path, so a truncated
		// file or another song fails.
		assertArrayEquals(song("/" + path), Files.readAllBytes(new File(host.service.getItemPath(key)).toPath()));
	}

	@Test
	public void downloadsSongsIntoTheCacheAndSavesItWhenTheLastEnds() throws IOException {
		host.send("LOAD_CACHE", "FILENAME", "downloads");
		host.service.enqueueDownload(url("one.mp3"));
		host.service.enqueueDownload(url("two.mp3"));
		host.settle();
		List<String> events = host.events();
		// The two downloads may finish in either order, so the four events between the first and
		// the last are sorted before comparing, which puts DOWNLOADED before DOWNLOADING.
		Collections.sort(events.subList(1, 5));
		// The leading ERROR answers the load of a downloads file that does not exist yet, and
		// SAVED comes only after both downloads.
		assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "DOWNLOADED", "DOWNLOADING", "DOWNLOADING", "SAVED"), events);
		assertHolds("one.mp3", url("one.mp3"));
		assertHolds("two.mp3", url("two.mp3"));
		assertTrue(host.app.getFileStreamPath("downloads").exists());
		// The progress notification was up while they ran, and is gone
		assertEquals(R.id.audio_download_notification, shadowOf(host.service).getLastForegroundNotificationId());
		assertTrue(shadowOf(host.service).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// A cached song is not fetched again, and no notification comes up for it
		host.send("DOWNLOAD", "FROM_URI", url("one.mp3"));
		// Index 6 is the event right after the six above, and the size shows it is the only new
		// one.
		assertEquals("ALREADY_IN_CACHE", host.events().get(6));
		assertEquals(7, host.events().size());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// An empty URI starts nothing
		assertFalse(host.service.downloadFile("", false, false, null));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sendsTheAutoplayIntentWhenItsDownloadCompletes() {
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.send("DOWNLOAD", "FROM_URI", url("song.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aFailedDownloadReportsItsKeyAndReasonAndStoresNothing() {
		// Each case pairs a path with text the error message must contain: the refused type, the
		// status code, and for the dropped connection nothing in particular, since every message
		// contains "".
		for (String[] failure : new String[][] {{"page.html", "text/html"}, {"missing.txt", "404"}, {"cut.mp3", ""}}) {
			String key = url(failure[0]);
			host.send("DOWNLOAD", "FROM_URI", key);
			Intent error = host.last("ERROR");
			assertEquals(key, error.getStringExtra(Host.EXTRA + "FILE"));
			assertTrue(error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains(failure[1]));
			assertEquals(CacheItem.Status.ERROR, host.service.getItem(key).status);
			assertFalse(host.service.isCached(key));
			// An item with no file has path "", which never exists, so this also holds when no
			// file was assigned.
			assertFalse(new File(host.service.getItemPath(key)).exists());
		}
	}

	@Test
	public void deletesACachedSong() {
		String key = url("song.mp3");
		host.send("DOWNLOAD", "FROM_URI", key);
		String path = host.service.getItemPath(key);
		host.send("DELETE", "FROM_URI", key);
		assertEquals(key, host.last("DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(host.service.isCached(key));

		// A key that is not cached
		int events = host.events().size();
		// An unknown key returns false at once, and no broadcast follows even after pending work
		// settles.
		assertFalse(host.service.deleteItem(url("other.mp3")));
		host.settle();
		assertEquals(events, host.events().size());
	}

	@Test
	public void savesTheCacheOnlyWhenAskedOrChanged() throws IOException {
		host.send("DOWNLOAD", "FROM_URI", url("song.mp3"));
		host.send("SAVE_CACHE", "FILENAME", "saved");
		assertEquals("saved", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("saved")).isCached(url("song.mp3")));

		// Nothing changed since
		host.post("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true);
		// No service is started at all, so the unchanged map is not written again.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void loadsASavedCacheFileBack() throws IOException {
		host.send("DOWNLOAD", "FROM_URI", url("song.mp3"));
		host.send("SAVE_CACHE", "FILENAME", "loaded");
		// As in a new process, where no map is registered
		AudioCacheService.registerCacheMap("loaded", null);
		host.send("LOAD_CACHE", "FILENAME", "nowhere");
		// A file never saved loads as ERROR and leaves the song unknown to the current map.
		assertEquals("ERROR", host.events().get(host.events().size() - 1));
		assertFalse(host.service.hasItem(url("song.mp3")));

		host.send("LOAD_CACHE", "FILENAME", "loaded");
		assertEquals("loaded", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		// currentFileName follows the last successful load.
		assertEquals("loaded", host.service.currentFileName);
		assertHolds("song.mp3", url("song.mp3"));
	}

	@Test
	public void mergesASecondaryCacheFileAndDeletesIt() throws IOException {
		host.send("DOWNLOAD", "FROM_URI", url("old.mp3"));
		host.send("SAVE_CACHE", "FILENAME", "secondary");
		AudioCacheService.registerCacheMap("secondary", null);
		host.send("LOAD_CACHE", "FILENAME", "main");
		host.send("DOWNLOAD", "FROM_URI", url("new.mp3"));

		// Started directly so that MERGE_AND_DELETE can be set; the loader only passes the flag
		// along in its LOADED broadcast.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(Host.EXTRA + "FILENAME", "secondary")
				.putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
		host.settle();
		assertEquals("secondary", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertHolds("old.mp3", url("old.mp3"));
		assertHolds("new.mp3", url("new.mp3"));
		assertFalse(host.app.getFileStreamPath("secondary").exists());

		// The name is not loaded again, even when a file of that name comes back
		host.send("SAVE_CACHE", "FILENAME", "secondary");
		host.send("LOAD_CACHE", "FILENAME", "secondary");
		// The load still ends in ERROR although SAVE_CACHE has just written secondary again.
		assertEquals("ERROR", host.events().get(host.events().size() - 1));
	}

	@Test
	public void recordsADownloadInTheFileThatWasCurrentWhenItStarted() throws IOException {
		String key = url("song.mp3");
		host.send("LOAD_CACHE", "FILENAME", "first");
		// The download starts while first is current and ends after second has been loaded.
		host.service.enqueueDownload(key);
		host.send("LOAD_CACHE", "FILENAME", "second");
		assertEquals(key, host.last("DOWNLOADED").getStringExtra(Host.EXTRA + "FROM_URI"));
		// The finished download is not added to the map that is current when it ends.
		assertFalse(host.service.hasItem(key));

		// Unregistering first makes the next load read its file from disk, where the updater
		// recorded the key.
		AudioCacheService.registerCacheMap("first", null);
		host.send("LOAD_CACHE", "FILENAME", "first");
		assertEquals("first", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
		assertHolds("song.mp3", key);
	}

	@Test
	public void setItemSetsStatusProgressAndFlag() {
		// Arguments come as extra name and value pairs; PROGRESS is an int and FLAG a boolean.
		host.send("SET_ITEM", "FROM_URI", "song", "STATUS", "DOWNLOADING", "PROGRESS", 40, "FLAG", true);
		CacheItem item = host.service.getItem("song");
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertEquals(40, item.progress);
		assertTrue(item.cached);
		// The first broadcast reports the status change, naming the status as a string.
		assertEquals("DOWNLOADING", host.broadcasts.get(0).getStringExtra(Host.EXTRA + "STATUS"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientWorksTheCache() {
		// The binder yields the service itself, which is used here only through CacheOperations.
		CacheOperations cache = ((ServiceBinder<CacheOperations>) host.service.onBind(new Intent())).getService();
		String key = url("song.mp3");
		assertTrue(cache.downloadFile(key, false, false, null));
		host.settle();
		assertTrue(cache.hasItem(key));
		assertTrue(cache.isCached(key));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(key).status);
		assertTrue(new File(cache.getItemPath(key)).exists());

		cache.setItemStatus(key, CacheItem.Status.READY);
		cache.setItemProgress(key, 100);
		cache.setItemFlag(key, false);
		assertEquals(100, cache.getItem(key).progress);
		assertFalse(cache.isCached(key));
	}

	@Test
	public void aNewFileForAnItemDeletesTheOldOneAndMergingKeepsFiles() throws IOException {
		String key = url("song.mp3");
		host.send("DOWNLOAD", "FROM_URI", key);
		String first = host.service.getItemPath(key);
		// OVERWRITE gives the item a new file name, so the first file is deleted and its path
		// reported.
		host.send("DOWNLOAD", "FROM_URI", key, "OVERWRITE", true);
		assertEquals(first, host.last("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
		assertFalse(new File(first).exists());
		assertHolds("song.mp3", key);

		// An entry without a file leaves the one here; new keys come in
		AudioCacheMap newer = new AudioCacheMap(null);
		// setStatus creates an entry with no file, which the merge must not let replace the entry
		// that has one.
		newer.setStatus(key, CacheItem.Status.READY);
		newer.addItem("other", "b.mp3");
		host.service.cacheMap.merge(newer);
		assertHolds("song.mp3", key);
		assertEquals("b.mp3", host.service.getItem("other").fileName);
		// An entry with another file wins, and the file it replaces is deleted
		String second = host.service.getItemPath(key);
		// The newer map's entry for key now names c.mp3, a file different from the one here.
		newer.addItem(key, "c.mp3");
		host.service.cacheMap.merge(newer);
		host.settle();
		assertEquals(second, host.last("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
		assertFalse(new File(second).exists());
		assertEquals("c.mp3", host.service.getItem(key).fileName);
	}

	@Test
	public void generatedFileNamesKeepTheExtensionAndSkipUsedNames() throws IOException {
		AudioCacheMap map = host.service.cacheMap;
		map.addItem("x", map.generateFileName("http://host/x.mp3"));
		assertEquals("a1.mp3", map.getItem("x").fileName);
		// Made first because a2.mp3 is placed there before any download has run.
		new File(map.getDirectory()).mkdirs();
		assertTrue(new File(map.getDirectory(), "a2.mp3").createNewFile());
		// a1.mp3 is held by item x and a2.mp3 exists on disk, so the next .mp3 name is a3.mp3.
		assertEquals("a3.mp3", map.generateFileName("http://host/y.mp3"));
		assertEquals("a1.ogg", map.generateFileName("http://host/dir/z.ogg?v=2"));
	}

	@Test
	public void theDownloaderKeepsAnExistingFileUnlessToOverwrite() throws IOException {
		String key = url("song.mp3");
		host.send("DOWNLOAD", "FROM_URI", key);
		// Started directly to aim the downloader at the file the item already has, without
		// OVERWRITE.
		host.app.startService(new Intent(host.app, FileDownloader.class)
				.putExtra(Host.EXTRA + "FROM_URI", key)
				.putExtra(Host.EXTRA + "TO_PATH", host.service.getItemPath(key))
				.putExtra(Host.EXTRA + "AUDIO_CACHE_FILENAME", ""));
		host.settle();
		// The item's status is expected to become CANCELLED while the stored bytes stay the same.
		assertEquals(CacheItem.Status.CANCELLED, host.service.getItem(key).status);
		assertHolds("song.mp3", key);
	}

	@Test
	public void aLoadAskedForDuringItsSaveStartsAfterIt() {
		host.post("SAVE_CACHE", "FILENAME", "queued");
		host.post("LOAD_CACHE", "FILENAME", "queued");
		// Only the saver has started; the load waits until the save has ended.
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
		host.settle();
		// The save's result is broadcast before the load's.
		assertEquals(Arrays.asList("SAVED", "LOADED"), host.events());
	}
}
