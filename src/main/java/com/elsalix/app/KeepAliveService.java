/*
 * Runs as a sticky foreground service whose ongoing low-importance notification shows the next
 * prayer's name and time; each start posts that notification and re-arms all alarms through
 * Scheduler. The static running flag, set on start and cleared on destroy, lets update redraw the
 * notification in place only while the service is up.
 */
package com.elsalix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.time.Instant;
import java.time.LocalDateTime;

public class KeepAliveService extends Service {
    static final int ID = 100;
    static boolean running;

    @Override public IBinder onBind(Intent i) { return null; }

    static Notification build(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                "keep", "تشغيل في الخلفية", NotificationManager.IMPORTANCE_LOW));
        // next[0] is the prayer time in epoch milliseconds and next[1] its index into
        // Prayers.LABELS; null falls back to a generic enabled message.
        long[] next = Prayers.next(c);
        String sub;
        if (next == null) sub = "الأذان مفعّل";
        else {
            LocalDateTime t = Instant.ofEpochMilli(next[0]).atZone(Prayers.ZONE).toLocalDateTime();
            // Hour and minute are zero-padded to "HH:mm" before fmt12, so 5:07 becomes "05:07".
            sub = "الصلاة القادمة: " + Prayers.LABELS[(int) next[1]] + " " +
                    Prayers.fmt12(String.format("%02d:%02d", t.getHour(), t.getMinute()));
        }
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, "keep")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("صلاتي")
                .setContentText(sub)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }

    /** Cheap refresh: replaces the existing notification, never restarts the service. */
    static void update(Context c) {
        // Skipping when stopped avoids posting the ongoing notification with no service behind it.
        if (!running) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.notify(ID, build(c));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ID, build(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        running = true;
        Scheduler.scheduleAll(this);
        // START_STICKY asks the system to restart the service after it is killed, and the restart
        // reruns onStartCommand, reposting the notification and re-arming the alarms.
        return START_STICKY;
    }

    @Override public void onDestroy() { running = false; super.onDestroy(); }
}
