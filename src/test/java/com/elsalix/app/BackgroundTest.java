/*
 * Covers the work done outside the UI: AdhanService playback and its foreground notification, the
 * alarm chain that Scheduler arms, the boot broadcast and KeepAliveService. The set-up makes the
 * shadow media player report a 2000 ms length and allows exact alarms. Because of that, playback
 * starts and alarm-clock scheduling is taken in every test. Services are built directly with
 * Robolectric, and alarms are fired by sending Scheduler's own PendingIntents.
 */
package com.elsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

public class BackgroundTest extends AppTest {
    AlarmManager am;

    @Before public void host() {
        // The host's MediaPlayer plays a source only when it knows its length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        am = app.getSystemService(AlarmManager.class);
    }

    /**
     * Starts AdhanService with the given kind and idx 2. The test expects idx 2 to name the Dhuhr
     * adhan in the notification title.
     */
    AdhanService play(String kind) {
        return Robolectric.buildService(AdhanService.class,
                new Intent().putExtra("kind", kind).putExtra("idx", 2)).create().startCommand(0, 1).get();
    }

    @Test public void adhanPlaysWithNotificationAndStopsAtTheEndOrOnStop() {
        // A reminder reaches the foreground: it plays under its notification or, at night, leaves
        // the foreground it took.
        ShadowService sal = shadowOf(play("salawat"));
        assertTrue(sal.getLastForegroundNotification() != null || sal.isForegroundStopped());
        AdhanService s = play("prayer");
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("حان الآن موعد أذان الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف", n.actions[0].title.toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mediaPlayer).getState());
        assertTrue(s.wakeLock.isHeld());
        // A salawat reminder during the adhan changes nothing.
        s.onStartCommand(new Intent().putExtra("kind", "salawat"), 0, 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mediaPlayer).getState());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // Three seconds of looper time pass the 2000 ms length set in host, so completion runs:
        // the player is released, the wake lock is dropped and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(s.mediaPlayer);
        assertFalse(s.wakeLock.isHeld());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(AdhanService.playingAdhan);

        AdhanService t = play("prayer");
        // The stop action's saved intent, delivered back to onStartCommand, is expected to tear
        // playback down before the sound ends, just as completion does.
        Intent stop = shadowOf(shadowOf(t).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        t.onStartCommand(stop, 0, 2);
        assertNull(t.mediaPlayer);
        assertTrue(shadowOf(t).isStoppedBySelf());
    }

    @Test public void alarmRearmsItsChainAndPlaysUnlessLate() throws Exception {
        // With an interval of 15, the rearmed salawat alarm must fall at least 15 × 60 000 ms
        // after now.
        Prayers.sp(app).edit().putInt("sal", 15).apply();
        long now = System.currentTimeMillis();
        // Sending the PendingIntent does what the alarm would do. After idle, an on-time firing
        // has started AdhanService for salawat and armed the next link of the chain.
        Scheduler.alarmPi(app, Scheduler.REQ_SALAWAT, "salawat", 0, now).send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("salawat", started.getStringExtra("kind"));
        assertTrue(alarms("salawat").get(0).triggerAtTime >= now + 15 * 60_000L);
        // The same alarm stamped 16 minutes in the past is more than one 15-minute interval late,
        // so it starts no service. The test then waits for background work to arm a single prayer
        // alarm.
        Scheduler.alarmPi(app, Scheduler.REQ_SALAWAT, "salawat", 0, now - 16 * 60_000L).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        await(() -> alarms("prayer").size() == 1);
    }

    @Test public void bootArmsAlarmsAndStartsKeepAlive() {
        // refresh stores this and next month from the local server, so the boot receiver has times
        // to arm: an alarm clock at the next prayer and one salawat alarm for the 30-minute
        // interval.
        Prayers.refresh(app);
        Prayers.sp(app).edit().putInt("sal", 30).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Prayers.next(app)[0], am.getNextAlarmClock().getTriggerTime());
        assertEquals(1, alarms("salawat").size());
    }

    @Test public void keepAliveShowsNextPrayerAndUpdatesOnlyWhileRunning() {
        Prayers.refresh(app);
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        long[] nx = Prayers.next(app);
        // nx[0] is the next prayer's epoch millis and nx[1] is its index into the six daily times.
        // The expected text uses that day's stored time in 12-hour form.
        String at = Prayers.get(app, 0, Instant.ofEpochMilli(nx[0]).atZone(Prayers.ZONE).toLocalDate()).t[(int) nx[1]];
        assertEquals("الصلاة القادمة: " + Prayers.LABELS[(int) nx[1]] + " " + Prayers.fmt12(at),
                shadowOf(c.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(nx[0], am.getNextAlarmClock().getTriggerTime());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // After cancelAll, update is expected to repost the notification while the service runs
        // and to post nothing once destroy has run.
        nm.cancelAll();
        KeepAliveService.update(app);
        assertNotNull(shadowOf(nm).getNotification(KeepAliveService.ID));
        c.destroy();
        nm.cancelAll();
        KeepAliveService.update(app);
        assertNull(shadowOf(nm).getNotification(KeepAliveService.ID));
    }
}
