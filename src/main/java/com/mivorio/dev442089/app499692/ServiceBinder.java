package com.mivorio.dev442089.app499692;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The handle a bound service gives its clients; it does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    /**
     * Empty once the service is collected, so clients must check get() for null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
