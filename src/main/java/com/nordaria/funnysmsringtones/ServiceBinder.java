package com.nordaria.funnysmsringtones;

import android.os.Binder;

/**
 * The Binder a service returns from onBind. It hands the bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
