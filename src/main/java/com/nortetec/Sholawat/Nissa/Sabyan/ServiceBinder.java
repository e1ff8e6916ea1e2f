/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * object reachable.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activities that bind it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
