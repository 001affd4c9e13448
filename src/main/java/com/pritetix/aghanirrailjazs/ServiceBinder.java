/*
 * Keeps only a weak reference, so serviceRef.get() returns null once the service is collected.
 */
package com.pritetix.aghanirrailjazs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service it bound to.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
