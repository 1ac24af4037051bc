/*
 * Keeps state between runs by copying target/host/files into the app's files directory before the
 * intents and back after the service is destroyed, while audio files go to target/host/cache
 * through java.io.tmpdir. A count of the broadcasts already shown lets each print call output only
 * those that arrived since the last one.
 */
package com.music.JubinNautiyalSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start, run by the README's start command and not by the tests: under Robolectric as host, it
 * starts AudioCacheService, sends it the intents named in the property "intents", one a word
 * (ACTION or ACTION=value), prints every broadcast of the service, and destroys it at the end. The
 * app's cache and files stay in target/host from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

	private Host host;
	private int shown;

	@Test
	public void start() throws IOException {
		host = new Host();
		File cache = new File("target/host/cache");
		File files = new File("target/host/files");
		// Set before any intent so that AudioCacheMap.getDirectory resolves under
		// target/host/cache.
		System.setProperty("java.io.tmpdir", cache.getAbsolutePath());
		copy(files, host.app.getFilesDir());
		for (String word : System.getProperty("intents", "START").trim().split("\\s+")) {
			String[] parts = word.split("=", 2);
			// The value names the cache file for LOAD_CACHE and SAVE_CACHE, the song otherwise
			String extra = parts[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI";
			System.out.println("> " + word);
			host.send(parts[0], parts.length > 1 ? new Object[] {extra, parts[1]} : new Object[0]);
			print();
		}
		System.out.println("> destroy");
		host.destroy();
		print();
		copy(host.app.getFilesDir(), files);
	}

	// Prints the broadcasts not shown yet
	private void print() {
		for (; shown < host.broadcasts.size(); shown++) {
			Intent intent = host.broadcasts.get(shown);
			// The Host.BROADCAST and Host.EXTRA prefixes are cut off, so a line reads like SAVED
			// FILENAME=saved.
			StringBuilder line = new StringBuilder(intent.getAction().substring(Host.BROADCAST.length()));
			for (String key : intent.getExtras().keySet()) {
				line.append(' ').append(key.substring(Host.EXTRA.length())).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] children = from.listFiles();
		// listFiles gives null when the folder does not exist, as on a first run, and then nothing
		// is copied; only the top level is copied.
		for (File file : children != null ? children : new File[0]) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
