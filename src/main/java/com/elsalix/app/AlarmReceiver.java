/*
 * Handles the alarm broadcasts for prayers and salawat reminders: it re-arms the next alarm of the
 * same kind, starts AdhanService unless the alarm is late, then refreshes prayer times on a
 * background thread and schedules the next prayer. goAsync keeps the broadcast alive until that
 * thread finishes.
 */
package com.elsalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        String kind = intent.getStringExtra("kind");
        int idx = intent.getIntExtra("idx", 0);
        // Scheduled trigger time; a missing value reads as 0 and is treated as on time. An alarm
        // firing 20 minutes late gives 1200000 ms, above 900000, so no audio plays.
        long at = intent.getLongExtra("at", 0);
        PendingResult pr = goAsync();

        // Re-arm the same chain first.
        if ("prayer".equals(kind)) Scheduler.scheduleNextPrayer(c);
        else                       Scheduler.scheduleNextSalawat(c);

        // Play audio, unless the alarm fires more than 15 minutes late.
        if (at <= 0 || System.currentTimeMillis() - at <= 15 * 60 * 1000L) {
            // Any exception from starting the service is dropped so the refresh below still runs.
            try {
                c.startForegroundService(new Intent(c, AdhanService.class)
                        .putExtra("kind", kind).putExtra("idx", idx));
            } catch (Exception ignored) {}
        }

        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                Prayers.refresh(app);
                Scheduler.scheduleNextPrayer(app);
            } finally {
                // Called in finally so the broadcast is released even if the refresh throws.
                pr.finish();
            }
        }).start();
    }
}
