/*
 * Keeps the process in the foreground with an ongoing notification while a coach reply is awaited,
 * and holds a partial wake lock so the CPU keeps running once the app is in the background. Each
 * start command re-posts the same notification under one fixed ID and keeps a wake lock that is
 * still held. onDestroy releases the lock. The service cannot be bound and returns
 * START_NOT_STICKY, so it is not recreated after the system kills it.
 */
package ru.renratro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.NotificationHelper;

public final class CoachTransferService extends Service {
    private static final int NOTIFICATION_ID = 703;

    /**
     * Null until the first start, and set back to null in onDestroy after release.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.prepareChannel();
            manager.createNotificationChannel(NotificationHelper.coachChannel());
        }
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationHelper.coachBuilder(this)
            : new Notification.Builder(this))
            .setSmallIcon(R.mipmap.renratro_notification)
            .setContentTitle("RENRATRO · тренер")
            .setContentText("Получаем ответ. Приложение можно свернуть.")
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .build();
        startForeground(NOTIFICATION_ID, notification);

        // A second start while the lock is still held keeps the existing lock instead of stacking
        // another acquisition; a lock whose timeout has run out (isHeld false) is replaced.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renratro:coach-transfer");
            if (wakeLock != null) {
                // 10 × 60 × 1000 = 600,000 ms, so the lock lapses after ten minutes even if the
                // service is never destroyed.
                wakeLock.acquire(10 * 60 * 1000L);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        super.onDestroy();
    }
}
