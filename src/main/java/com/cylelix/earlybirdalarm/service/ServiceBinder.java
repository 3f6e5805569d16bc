package com.cylelix.earlybirdalarm.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;

/**
 * Binds to one of the app's own services. Calls made before the connection arrives wait for it
 * and run in order once it does.
 */
public abstract class ServiceBinder<S extends Service> {

    public interface Callback<S> {
        void run(S service);
    }

    private final Context context;
    private final Class<S> serviceClass;
    private S service;
    private boolean bound = false;
    private final LinkedList<Callback<S>> callbacks = new LinkedList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = serviceOf(binder);
            // A callback may unbind, which drops the ones still waiting.
            while (service != null && !callbacks.isEmpty()) {
                callbacks.removeFirst().run(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    protected ServiceBinder(Context context, Class<S> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * The service behind the binder its onBind returns.
     */
    protected abstract S serviceOf(IBinder binder);

    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, serviceClass), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
        callbacks.clear();
    }

    /**
     * The bound service, or null while not connected.
     */
    protected S service() {
        return service;
    }

    public void call(Callback<S> callback) {
        if (service != null) {
            callback.run(service);
        } else {
            callbacks.add(callback);
        }
    }
}
