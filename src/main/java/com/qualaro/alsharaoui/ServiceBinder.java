package com.qualaro.alsharaoui;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients; it reaches the service without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
