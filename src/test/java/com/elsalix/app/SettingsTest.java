/*
 * Checks the settings tab (page 3). Its rows are found by label and clicked through AppTest.tap.
 * Tests cover the adhan switch and how it arms the prayer alarm, and the salawat interval dialog
 * shared with a row on the Quran tab. They also cover the two sound tests and the shortcut rows to
 * system screens with their fallbacks. Exact alarms are allowed before each launch.
 */
package com.elsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    MainActivity a;
    View s;
    AlarmManager am;

    @Before public void openSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        a = launch();
        a.tabs[3].performClick();
        s = a.pages[3];
        am = app.getSystemService(AlarmManager.class);
    }

    @Test public void adhanSwitchArmsExactOrInexactAndCancels() {
        long[] nx = Prayers.next(app);
        assertEquals(nx[0], am.getNextAlarmClock().getTriggerTime());
        // Switching the adhan off stores false under "adhan" and leaves no prayer alarm armed.
        tap(s, "تشغيل الأذان");
        assertFalse(Prayers.sp(app).getBoolean("adhan", true));
        assertTrue(alarms("prayer").isEmpty());
        // With exact alarms refused, switching back on is expected to arm a plain alarm at the
        // same time, with no alarm clock set.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        tap(s, "تشغيل الأذان");
        assertEquals(nx[0], alarms("prayer").get(0).triggerAtTime);
        assertNull(am.getNextAlarmClock());
    }

    @Test public void salawatIntervalIsStoredShownInBothRowsAndArmed() {
        a.tabs[2].performClick();
        // The same salawat row on the Quran page opens the interval dialog. Item 2 stores 30, both
        // rows show it, and the alarm must lie 30 minutes after some moment between just before
        // and just after the click.
        tap(a.quranPage.root, "تذكير الصلاة على النبي ﷺ");
        long before = System.currentTimeMillis();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(30, Prayers.sp(app).getInt("sal", 0));
        assertEquals("كل ٣٠ دقيقة", a.salValue.getText().toString());
        assertEquals("كل ٣٠ دقيقة", a.quranPage.salValue.getText().toString());
        long at = alarms("salawat").get(0).triggerAtTime;
        assertTrue(at >= before + 30 * 60_000L && at <= System.currentTimeMillis() + 30 * 60_000L);
        tap(s, "تذكير الصلاة على النبي ﷺ");
        // Item 0 turns the reminder off, cancelling its alarm and setting the row's value to
        // إيقاف.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(alarms("salawat").isEmpty());
        assertEquals("إيقاف", a.salValue.getText().toString());
    }

    @Test public void soundTestsStartPlaybackOfEachKind() {
        // Drains the services started during launch, so the two reads below see only the sound
        // tests' starts, in click order.
        while (shadowOf(app).getNextStartedService() != null) { }
        tap(s, "تجربة الأذان الآن");
        tap(s, "تجربة الصلاة على النبي");
        for (String kind : new String[]{"prayer", "salawat"}) {
            Intent i = shadowOf(app).getNextStartedService();
            assertEquals(AdhanService.class.getName(), i.getComponent().getClassName());
            assertEquals(kind, i.getStringExtra("kind"));
        }
    }

    /**
     * Registers a system-settings activity for i, so the intent resolves once activity checks are
     * switched on.
     */
    void resolves(Intent i) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Screen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    @Test public void shortcutRowsOpenTheirScreensWithFallbacks() {
        String[] rows = {"١) البطارية: بدون قيود", "٢) التشغيل التلقائي", "٣) إعدادات التطبيق والإشعارات",
                "٤) السماح بالمنبهات الدقيقة"};
        String[] screens = {Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, null,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM};
        // With no activity checks, every intent starts. Rows 0, 2 and 3 carry their action with
        // this package's URI, while row 1 names a vendor component in place of an action.
        for (int i = 0; i < 4; i++) {
            tap(s, rows[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i], started.getAction());
            if (i == 1) assertEquals("com.coloros.safecenter", started.getComponent().getPackageName());
            else assertEquals("package:com.elsalix.app", started.getDataString());
        }
        // Once checks are on, only intents registered through resolves can start. Row 1 falls back
        // to the app-details screen with a toast giving the menu path. Row 0 also falls back there
        // until the battery-optimization list screen resolves.
        shadowOf(a.getApplication()).checkActivities(true);
        resolves(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:com.elsalix.app")));
        tap(s, rows[1]);
        assertEquals("افتح: الإعدادات > التطبيقات > صلاتي > التشغيل التلقائي", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        tap(s, rows[0]);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        resolves(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        tap(s, rows[0]);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
