/*
 * Checks the prayers tab of MainActivity: the header, the six time rows, the next-prayer highlight
 * and countdown ring, the city picker, the restriction warnings and back navigation across tabs.
 * Most tests go through AppTest.launch. It returns only once the day's times show and a prayer
 * alarm is armed, that is, after the local server has answered the fetch.
 */
package com.elsalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {
    final LocalDate today = LocalDate.now(Prayers.ZONE);

    /**
     * Puts '|' after each of the six row times, so an empty row after the first leaves '||' in the
     * string.
     */
    String times(MainActivity a) {
        String s = "";
        for (int i = 0; i < 6; i++) s += a.rowTime[i].getText() + "|";
        return s;
    }

    @Test public void startShowsCairoTodayAndTheTabBar() {
        MainActivity a = launch();
        assertEquals("القاهرة", a.cityTv.getText().toString());
        assertEquals(DateTimeFormatter.ofPattern("EEEE، d MMMM yyyy", new Locale("ar")).format(today),
                a.gregTv.getText().toString());
        assertEquals(4, ((ViewGroup) a.tabs[0].getParent()).getChildCount());
        assertFalse(times(a).contains("||"));
    }

    @Test public void withoutStoredTimesHomeStaysLoadingAndArmsNothing() {
        // Nothing is expected to answer on loopback port 1. The fetch fails and, with no month
        // stored, the screen keeps its placeholders and no alarm is armed.
        Prayers.sp(app).edit().putString("api", "http://127.0.0.1:1").apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("...", a.nextName.getText().toString());
        assertEquals("--:--:--", a.ring.time);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test public void homeShowsStoredTimesHighlightsNextAndTicks() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity a = launch();
        // Launch is expected to fetch ahead, so next month's times for city 0 are already stored.
        LocalDate next = today.plusMonths(1);
        assertTrue(Prayers.has(app, 0, next.getYear(), next.getMonthValue()));
        Prayers.Day d = Prayers.get(app, 0, today);
        for (int i = 0; i < 6; i++) {
            assertTrue(d.t[i].matches("\\d\\d:\\d\\d"));
            assertEquals(Prayers.fmt12(d.t[i]), a.rowTime[i].getText().toString());
        }
        assertTrue(a.hijriTv.getText().toString().matches("\\d\\d \\D+ 14\\d\\d هـ"));
        long[] nx = Prayers.next(app);
        assertEquals(Prayers.LABELS[(int) nx[1]], a.nextName.getText().toString());
        // The row at the next prayer's index is expected to carry the highlight colour 0xFF2A1D11.
        assertEquals(0xFF2A1D11, ((ColorDrawable) a.rows[(int) nx[1]].getBackground()).getColor());
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The prayer alarm is expected both as the next scheduled alarm and as the system alarm
        // clock, at the next prayer's time.
        assertEquals(nx[0], shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(nx[0], am.getNextAlarmClock().getTriggerTime());
        // Clearing the ring text and then advancing one second shows that a repeating callback
        // redraws the countdown.
        a.ring.time = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.ring.time.matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test public void pickingACityStoresItAndShowsItsTimes() {
        MainActivity a = launch();
        String cairo = times(a);
        ((View) a.cityTv.getParent()).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists 27 cities. Item 2 is Alexandria, whose month must be fetched before the
        // header and the row times change.
        assertEquals(27, dlg.getListView().getAdapter().getCount());
        shadowOf(dlg).clickOnItem(2);
        await(() -> Prayers.has(app, 2, today.getYear(), today.getMonthValue())
                && a.hijriTv.getText().length() > 0);
        assertEquals(2, Prayers.city(app));
        assertEquals("الإسكندرية", a.cityTv.getText().toString());
        assertNotEquals(cairo, times(a));
    }

    @Test public void warningsNameEachRestriction() {
        // With exact alarms denied and battery optimization not ignored, the warning has two
        // lines. Granting both and calling checkWarn leaves it empty.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = launch();
        assertEquals(2, a.warnTv.getText().toString().split("\n").length);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        a.checkWarn();
        assertEquals("", a.warnTv.getText().toString());
    }

    @Test public void tabsToggleAndBackClosesReaderThenTabThenLeaves() {
        MainActivity a = launch();
        a.tabs[2].performClick();
        for (int i = 0; i < 4; i++) assertEquals(i == 2 ? View.VISIBLE : View.GONE, a.pages[i].getVisibility());
        a.quranPage.openSurah(1, 0);
        // Back first closes the open reader, then returns from the Quran tab to the prayers tab,
        // and only on the prayers tab does it finish the activity.
        a.onBackPressed();
        assertFalse(a.quranPage.readerOpen());
        assertEquals(View.VISIBLE, a.pages[2].getVisibility());
        a.onBackPressed();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(a.pages[0].getVisibility(), a.pages[2].getVisibility()));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
