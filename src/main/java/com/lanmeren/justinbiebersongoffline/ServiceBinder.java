package com.lanmeren.justinbiebersongoffline;

import android.os.Binder;

/**
 * Hands the service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
