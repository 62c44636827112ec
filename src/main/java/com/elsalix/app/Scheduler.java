/*
 * Arms AlarmManager alarms that send broadcasts to AlarmReceiver, one for the next prayer and one
 * for the salawat reminder. Each kind has its own request code and intent action, so arming it
 * again replaces its pending alarm and cancel finds it whatever extras it carries. Prayer alarms
 * use setAlarmClock when exact alarms are permitted, otherwise an inexact idle-allowed alarm.
 */
package com.elsalix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// ─── Scheduling: prayer exact alarms (AlarmClock), salawat relative alarms ───
public class Scheduler {
    static final int REQ_PRAYER = 1, REQ_SALAWAT = 2, REQ_SHOW = 3;

    /**
     * PendingIntent matching ignores extras, so FLAG_UPDATE_CURRENT makes a new time overwrite the
     * stored extras on the same alarm.
     */
    static PendingIntent alarmPi(Context c, int req, String kind, int idx, long at) {
        Intent i = new Intent(c, AlarmReceiver.class).putExtra("kind", kind).putExtra("idx", idx).putExtra("at", at);
        i.setAction("com.elsalix.app.ALARM." + kind);
        return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean canExact(AlarmManager am) {
        // Below Android 12 (S) exact alarms need no runtime permission check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
    }

    // Arms the next prayer only.
    public static void scheduleNextPrayer(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long[] next = Prayers.next(c);
        // When no next prayer is found, nothing is armed and any earlier alarm stays in place.
        if (next == null) return;
        PendingIntent pi = alarmPi(c, REQ_PRAYER, "prayer", (int) next[1], next[0]);
        // With adhan turned off, the pending prayer alarm is cancelled instead of armed.
        if (!Prayers.sp(c).getBoolean("adhan", true)) { am.cancel(pi); KeepAliveService.update(c); return; }
        if (canExact(am)) {
            // AlarmClock alarm; tapping its status-bar info opens MainActivity.
            PendingIntent show = PendingIntent.getActivity(c, REQ_SHOW, new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(next[0], show), pi);
        } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next[0], pi);   // inexact fallback
        KeepAliveService.update(c);
    }

    // Salawat: one relative alarm, interval in minutes. Interval 0 = off.
    public static void scheduleNextSalawat(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int min = Prayers.sp(c).getInt("sal", 0);
        // Built only so cancel has a matching intent; the time extra does not affect matching.
        PendingIntent pi = alarmPi(c, REQ_SALAWAT, "salawat", 0, 0);
        if (min <= 0) { am.cancel(pi); return; }
        // For sal = 30 this is now plus 1,800,000 ms; the long literal keeps the product from
        // overflowing int.
        long at = System.currentTimeMillis() + min * 60_000L;
        pi = alarmPi(c, REQ_SALAWAT, "salawat", 0, at);
        if (canExact(am)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /**
     * Arms the prayer alarm first, then the salawat alarm, each independently.
     */
    public static void scheduleAll(Context c) {
        scheduleNextPrayer(c);
        scheduleNextSalawat(c);
    }
}
