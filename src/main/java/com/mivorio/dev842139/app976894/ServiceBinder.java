package com.mivorio.dev842139.app976894;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its (local) service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
