/*
 * Binder for in-process binding that hands the client the service object itself, so the client
 * calls its methods directly, as the test does through CacheOperations.
 */
package com.music.JubinNautiyalSongs;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 *
 * @param <T> the service's type
 */
public class ServiceBinder<T> extends Binder {

	// The bound service
	private final T service;

	/**
	 * @param service the service to hand out
	 */
	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * @return the bound service
	 */
	public T getService() {
		return service;
	}
}
