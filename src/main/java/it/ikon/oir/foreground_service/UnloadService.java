/*
 * Runs queued unload operations one at a time as a foreground service. serviceStart, reached
 * through the LocalBinder, promotes the service with the given notification and starts
 * checkForOperations. That method takes the first WAITING operation from the application's stored
 * list, marks it RUNNING, and has handleOperation send one request per product. When the requests
 * finish, the operation becomes COMPLETED, FAILED or, on an unknown host, WAITING again, and the
 * loop scans again. The service stops itself once no WAITING operation remains.
 */
package it.ikon.oir.foreground_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.reactivex.rxjava3.core.Observable;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.api_service.ServiceLocator;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.UnloadOperation;
import it.ikon.oir.ui.history.operationDetail.OperationDetailActivity;
import it.ikon.oir.ui.main.MainActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UnloadService extends Service {

    /**
     * Notification id passed to startForeground.
     */
    public static int FOREGROUND_SERVICE = 101;
    /**
     * Set true when the loop starts and false on stop or destroy; serviceStart does nothing while
     * it is true, so a repeated start does not begin a second loop.
     */
    public boolean isServiceRunning = false;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void serviceStart(Notification serviceNotification) {
        // A null notification does nothing at all, because startForeground needs one and the loop
        // is not started either.
        if (serviceNotification != null && !isServiceRunning) {
            startForeground(FOREGROUND_SERVICE, serviceNotification);
            checkForOperations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
    }

    /**
     * Scans in list order, so with statuses [COMPLETED, WAITING, WAITING] the second entry runs
     * first. An operation with no products calls back into this method on the same thread, which
     * the reentrant lock allows.
     */
    private synchronized void checkForOperations() {
        isServiceRunning = true;
        UnloadOperation operationToRun = null;
        for (UnloadOperation operation : OirApplication.getStorageData().getOperations())
            if (operation.getStatus() == UnloadOperation.OperationStatus.WAITING) {
                operationToRun = operation;
                break;
            }

        if (operationToRun == null)
            serviceStop();
        else {
            // setStatus persists the list, so RUNNING is stored before any request is made.
            operationToRun.setStatus(UnloadOperation.OperationStatus.RUNNING);
            handleOperation(operationToRun);
        }
    }

    private void handleOperation(final UnloadOperation operation) {
        List<Observable<?>> observables = new ArrayList<>();

        // zip over an empty list completes without emitting, so its success callback would never
        // run; an empty operation is therefore completed here, with no notification.
        if (operation.getProducts().size() == 0) {
            operation.setStatus(UnloadOperation.OperationStatus.COMPLETED);
            checkForOperations();
            return;
        }

        // One request per product, built from its id and current price plus the stored token.
        for (ProductDTO productDTO : operation.getProducts())
            observables.add(
                    ServiceLocator.getService().unloadProduct(
                            productDTO.getId(),
                            1,
                            productDTO.getPrice(),
                            "",
                            OirApplication.getStorageData().getToken()
                    )
            );

        // zip emits only after every request has produced an item; the first error from any
        // request goes to the error handler instead, so one failed product decides the status of
        // the whole operation.
        Observable.zip(observables, objects -> new Object())
                .subscribe(o -> {
                    operation.setStatus(UnloadOperation.OperationStatus.COMPLETED);
                    showNotification(operation);
                    checkForOperations();
                }, e -> {
                    // An unknown host puts the operation back to WAITING and sleeps 5 seconds, so
                    // the next scan finds it again and retries until the host resolves. Other
                    // errors mark it FAILED and post a notification.
                    if (e instanceof UnknownHostException) {
                        operation.setStatus(UnloadOperation.OperationStatus.WAITING);
                        SystemClock.sleep(5000); // Wait for 5 seconds before retry
                    } else {
                        operation.setStatus(UnloadOperation.OperationStatus.FAILED);
                        showNotification(operation);
                    }
                    checkForOperations();
                });
    }

    /**
     * Clears the flag before leaving the foreground, so a later serviceStart can begin a new loop;
     * ServiceHelper also calls this on stop and on disconnect.
     */
    public void serviceStop() {
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
    }

    private void showNotification(UnloadOperation operation) {
        Intent intent = new Intent(UnloadService.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(UnloadService.this, 0, intent, 0);

        // Any status other than COMPLETED gets the failure texts; the loop calls this only with
        // COMPLETED or FAILED.
        String title = getString(operation.getStatus() == UnloadOperation.OperationStatus.COMPLETED ? R.string.operation_completed_title : R.string.operation_failed_title);
        String message = getString(operation.getStatus() == UnloadOperation.OperationStatus.COMPLETED ? R.string.operation_completed_text : R.string.operation_failed_text);

        Intent resultIntent = new Intent(this, OperationDetailActivity.class);
        resultIntent.putExtra(OperationDetailActivity.OPERATION_ID, operation.getId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // The operation id as request code gives each operation its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id comes again.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        operation.getId(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_STATUS_UPDATE")
                .setSmallIcon(R.drawable.oir_logo_small)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        // From Android 8 a notification needs a channel; creating an existing channel id again
        // keeps its current settings, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("CHANNEL_STATUS_UPDATE", "StatusUpdate", importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A random id keeps earlier notifications instead of replacing them; two collide only by
        // chance.
        notificationManager.notify(new Random().nextInt(), builder.build());
    }


    /**
     * Gives a client in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public UnloadService getService() {
            return UnloadService.this;
        }
    }
}
