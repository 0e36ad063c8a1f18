/*
 * Keeps one shared binding to UnloadService and forwards start and stop requests to it.
 * startService stores the notification, then either binds, after which onServiceConnected captures
 * the service and starts it with that notification, or, when already bound, starts the held
 * service directly. stopService clears the bound flag, unbinds and stops the service, and
 * isServiceRunning reads the service's own flag.
 */
package it.ikon.oir.foreground_service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceHelper {

    private static final ServiceHelper INSTANCE = new ServiceHelper();
    /**
     * Becomes true only in onServiceConnected, so a second startService before the connection
     * arrives calls bindService again.
     */
    boolean isServiceBound = false;
    /**
     * Read when the connection arrives, so a later startService made before then replaces the
     * notification used.
     */
    private Notification serviceNotification;
    private UnloadService unloadService;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UnloadService.LocalBinder binder = (UnloadService.LocalBinder) service;
            unloadService = binder.getService();
            isServiceBound = true;

            unloadService.serviceStart(serviceNotification);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
            unloadService.serviceStop();
        }
    };

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }


    public void startService(Context context, Notification notification) {
        serviceNotification = notification;
        // A call while unbound (the first, or one after stopService) binds asynchronously. Calls
        // while bound reuse the held service and start it directly.
        if (!isServiceBound) {
            context.bindService(new Intent(context, UnloadService.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            unloadService.serviceStart(serviceNotification);
        }
    }

    public void stopService(Context context) {
        if (isServiceBound) {
            isServiceBound = false;
            context.unbindService(connection);
            unloadService.serviceStop();
        }
    }

    /**
     * Returns false until a service has been connected once; after that it reports that service's
     * flag, even after unbinding, because the reference is kept.
     */
    public boolean isServiceRunning() {
        if (unloadService != null)
            return unloadService.isServiceRunning;
        else
            return false;
    }
}
