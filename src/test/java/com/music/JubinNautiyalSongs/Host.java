/*
 * Stands in for the Android framework so tests can drive AudioCacheService under Robolectric. The
 * constructor must run first: it registers a local receiver that records the service's broadcasts,
 * counts every AsyncTask the app runs, and creates the service. Tests pass intents through post or
 * send. settle then repeatedly idles the main looper, builds and starts each IntentService the app
 * started, and destroys workers that stopped themselves, until nothing is left pending. events and
 * last read the recorded broadcasts, and destroy ends the run.
 */
package com.music.JubinNautiyalSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part under Robolectric: starts AudioCacheService, runs each service that the app
 * starts, delivers the broadcasts, and records those that AudioCacheService sends.
 */
class Host {

	/**
	 * post puts ACTION before the action name and EXTRA before each extra name; the receiver
	 * filter, events and last all expect the BROADCAST prefix.
	 */
	static final String ACTION = "com.music.JubinNautiyalSongs.AudioCache.action.";
	static final String BROADCAST = "com.music.JubinNautiyalSongs.AudioCache.broadcast.";
	static final String EXTRA = "com.music.JubinNautiyalSongs.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	// What AudioCacheService has broadcast, in order
	final List<Intent> broadcasts = new ArrayList<>();
	// Workers still running
	private final List<ServiceController<? extends IntentService>> workers = new ArrayList<>();
	/**
	 * Incremented before each startCommand, so the first posted intent gets start id 1 and every
	 * later one a new id.
	 */
	private int startId;
	// AsyncTasks not yet done
	private final AtomicInteger tasks = new AtomicInteger();
	/**
	 * Only intents whose action is in the constructor's filter reach this receiver, so any other
	 * broadcast is never recorded.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	Host() {
		// Android gives each process its cache directory as java.io.tmpdir
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Every action the tests can inspect must be listed here, or it never reaches broadcasts.
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(BROADCAST + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// AsyncTasks run in the background as ever, counted
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		// create runs only onCreate; onStartCommand runs only when post passes it an intent.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	/**
	 * Sends AudioCacheService an intent, as startService does, and waits until all it leads to is done.
	 */
	void send(String action, Object... extras) {
		post(action, extras);
		settle();
	}

	/**
	 * Sends AudioCacheService an intent, as startService does.
	 */
	void post(String action, Object... extras) {
		Intent intent = new Intent(ACTION + action);
		// Extras come as name, value pairs. For example, post("X", "id", 3, "loop", true) puts an
		// int under EXTRA + "id" and a boolean under EXTRA + "loop". A value of any other type
		// takes the String cast.
		for (int i = 0; i < extras.length; i += 2) {
			String name = EXTRA + extras[i];
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(name, (Boolean) extras[i + 1]);
			} else if (extras[i + 1] instanceof Integer) {
				intent.putExtra(name, (Integer) extras[i + 1]);
			} else if (extras[i + 1] instanceof android.os.Parcelable) {
				intent.putExtra(name, (android.os.Parcelable) extras[i + 1]);
			} else {
				intent.putExtra(name, (String) extras[i + 1]);
			}
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Destroys AudioCacheService, as when the app ends, and waits until all it leads to is done.
	 */
	void destroy() {
		controller.destroy();
		settle();
		// The receiver is removed only after settle, so broadcasts sent during shutdown are still
		// recorded.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Runs the started services and delivers broadcasts until no work is left.
	 */
	void settle() {
		// A 30-second limit turns work that never ends into a test failure instead of a hang.
		long deadline = System.currentTimeMillis() + 30000;
		do {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app's work did not end");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Start each service that the app started
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				workers.add(Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1));
			}
			// A worker that stopped itself is destroyed
			workers.removeIf(worker -> shadowOf(worker.get()).isStoppedBySelf() && worker.destroy() != null);
			try {
				// The one-millisecond sleep lets pool threads make progress between checks.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Destroying a worker idles the main looper, which may start another service
		} while (!workers.isEmpty() || tasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()
				|| shadowOf(app).peekNextStartedService() != null);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> serviceClass(Intent intent) {
		try {
			return (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * @return the actions that AudioCacheService broadcast, less STATUS_CHANGE, without their prefix
	 */
	List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// For example, BROADCAST + "SAVED" becomes "SAVED".
			String event = intent.getAction().substring(BROADCAST.length());
			if (!event.equals("STATUS_CHANGE")) {
				events.add(event);
			}
		}
		return events;
	}

	/**
	 * @return the last broadcast of an event
	 */
	Intent last(String event) {
		// Scanning from the end returns the most recent match. If there is none, the error lists
		// the recorded events.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(BROADCAST + event)) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError("no " + event + " in " + events());
	}
}
