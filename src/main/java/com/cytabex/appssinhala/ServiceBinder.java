package com.cytabex.appssinhala;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: clients in this process reach the service through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
