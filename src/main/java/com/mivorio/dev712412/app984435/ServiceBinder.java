/*
 * Wraps a service so a local client can reach it after binding, without the binder owning it.
 */
package com.mivorio.dev712412.app984435;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * A weak reference, so the binder does not keep the service alive; get() returns null once the
     * service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
