package sytador.app.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import sytador.app.R;

/** The foreground service that keeps the amplifier running, with its notification. */
public class AudioService extends Service {
    /** True while the service runs. */
    public static volatile boolean serviceRunning;
    /** True once processed audio is playing; the sliders' start-up ramps wait for it. */
    public static volatile boolean markerReached;
    /** True while a recording is open. */
    public static volatile boolean recordingNow;

    /** The notification's id; any number but 0. */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Volatile, as other threads read it. It is set here and cleared in onDestroy.
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is the one that MainActivity.createNotificationChannel makes.
        Notification notification = new NotificationCompat.Builder(this, "EAR_SCOUT_NOTIFICATIONS")
                .setContentTitle(getString(R.string.appName))
                .setContentText(getString(R.string.notificationText))
                .setSmallIcon(R.drawable.ic_active)
                .setOngoing(true)
                .build();
        // Keeps the ongoing notification up for as long as the service runs in the foreground.
        startForeground(NOTIFICATION_ID, notification);
        // Not recreated after the system kills the process; the power button has to start it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        // True also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
