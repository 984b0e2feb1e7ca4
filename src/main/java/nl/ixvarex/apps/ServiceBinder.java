/*
 * Holds its service only weakly, so a client's binder never keeps a destroyed service alive, and
 * serviceReference.get() may return null.
 */
package nl.ixvarex.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
