package com.elsalix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import prayertimes.CalendarServer;

/** Shared set-up: the prayer-times stand-in, with the app's "api" setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer api;
    Application app;

    @Before public void pointApi() throws Exception {
        if (api == null) api = CalendarServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Prayers.sp(app).edit().putString("api", "http://127.0.0.1:" + api.getAddress().getPort()).apply();
    }

    /** Starts MainActivity as the launcher does; waits until the day's times show and are armed. */
    MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> a.hijriTv.getText().length() > 0 && !alarms("prayer").isEmpty());
        return a;
    }

    /** The alarms armed for kind ("prayer" or "salawat"). */
    List<ShadowAlarmManager.ScheduledAlarm> alarms(String kind) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm al
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(al.operation).getSavedIntent().getStringExtra("kind").equals(kind)) out.add(al);
        return out;
    }

    /** Runs the main looper until cond holds, while background threads finish their work. */
    static void await(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The TextView under root whose text is exactly s, or null. */
    static TextView find(View root, String s) {
        if (root instanceof TextView && s.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks the row that holds the label s. */
    static void tap(View root, String s) {
        ((View) find(root, s).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
