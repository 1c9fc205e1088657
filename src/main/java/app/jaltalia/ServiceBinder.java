/*
 * Binder that hands a bound client its Service. The weak reference does not keep the service
 * alive, and once it is gone getService returns null.
 */
package app.jaltalia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {
    private final WeakReference<Service> service;

    public ServiceBinder(Service service) {
        this.service = new WeakReference<Service>(service);
    }

    public Service getService() {
        return service.get();
    }
}
