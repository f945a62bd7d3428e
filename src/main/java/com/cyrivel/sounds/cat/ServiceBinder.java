/*
 * Binder whose only content is a weak reference to the service, so clients must handle
 * serviceRef.get() returning null once the service has been collected.
 */
package com.cyrivel.sounds.cat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself, held weakly so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
