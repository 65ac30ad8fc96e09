package com.mivorio.dev413647.app1067517;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service returns from onBind; clients take the service from serviceReference. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
