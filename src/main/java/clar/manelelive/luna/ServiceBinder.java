package clar.manelelive.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out. The client reads the service from serviceRef. The
 * reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
