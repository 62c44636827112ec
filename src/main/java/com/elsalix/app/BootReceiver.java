/*
 * When it receives a broadcast, it re-arms all alarms, starts KeepAliveService, then refreshes
 * prayer times on a background thread and schedules the next prayer, holding the broadcast open
 * through goAsync until done.
 */
package com.elsalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        PendingResult pr = goAsync();
        Context app = c.getApplicationContext();
        Scheduler.scheduleAll(app);
        try { app.startForegroundService(new Intent(app, KeepAliveService.class)); }
        catch (Exception ignored) {}
        new Thread(() -> {
            try { Prayers.refresh(app); Scheduler.scheduleNextPrayer(app); }
            finally { pr.finish(); }
        }).start();
    }
}
