/*
 * Tests Prayers' storage and fetching without the UI. The helper put writes day lines straight
 * into a month's preference string, one line per day, as the day number, the six HH:mm times and a
 * Hijri date, all separated by '|'. get, next, fmt12, fetch and refresh are then checked against
 * what was put or fetched.
 */
package com.elsalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Test;

public class PrayersTest extends AppTest {
    /** Stores one day of times for Cairo beside what its month already holds. */
    void put(LocalDate d, String... t) {
        String k = Prayers.key(0, d.getYear(), d.getMonthValue());
        // Appends to the month's existing string rather than replacing it, so several days can
        // share one month's key.
        Prayers.sp(app).edit().putString(k, Prayers.sp(app).getString(k, "")
                + d.getDayOfMonth() + "|" + String.join("|", t) + "|1 رجب 1448\n").apply();
    }

    @Test public void getFallsBackToThePreviousMonthsSameDayClamped() {
        put(LocalDate.of(2025, 4, 30), "04:01", "05:30", "11:50", "15:20", "18:10", "19:30");
        put(LocalDate.of(2025, 5, 2), "04:02", "05:30", "11:50", "15:20", "18:10", "19:30");
        assertEquals("04:02", Prayers.get(app, 0, LocalDate.of(2025, 5, 2)).t[0]);
        // May 31 has no line, so it is expected to come from April, with day 31 clamped to April
        // 30 and its 04:01. July 1 has neither its own month nor June stored, so get gives null.
        assertEquals("04:01", Prayers.get(app, 0, LocalDate.of(2025, 5, 31)).t[0]);
        assertNull(Prayers.get(app, 0, LocalDate.of(2025, 7, 1)));
    }

    @Test public void nextSkipsSunriseAndCrossesIntoTheNextDay() {
        LocalDate today = LocalDate.now(Prayers.ZONE);
        // Today's only time not yet past is 23:59, at index 1 (sunrise), which next must skip. The
        // answer is therefore tomorrow's Fajr at 00:01, index 0.
        put(today, "00:00", "23:59", "00:00", "00:00", "00:00", "00:00");
        put(today.plusDays(1), "00:01", "06:00", "12:00", "15:00", "17:00", "19:00");
        long[] nx = Prayers.next(app);
        assertEquals(0, nx[1]);
        assertEquals(Prayers.at(today.plusDays(1), "00:01").atZone(Prayers.ZONE).toInstant().toEpochMilli(), nx[0]);
    }

    @Test public void fmt12WritesTwelveHourArabic() {
        // For example, 00:05 becomes 12:05 ص and 13:07 becomes 1:07 م, with no leading zero on the
        // hour; ص marks times before noon and م times from noon on.
        assertArrayEquals(new String[]{"12:05 ص", "12:30 م", "1:07 م", "11:59 ص"}, new String[]{
                Prayers.fmt12("00:05"), Prayers.fmt12("12:30"), Prayers.fmt12("13:07"), Prayers.fmt12("11:59")});
    }

    @Test public void aShortMonthIsNotStored() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with a single day, so February 2026's 28 days are not met. fetch is
        // expected to throw and to leave the month unstored.
        s.createContext("/", x -> {
            byte[] b = ("{\"data\":[{\"timings\":{\"Fajr\":\"04:00\",\"Sunrise\":\"05:30\",\"Dhuhr\":\"11:50\","
                    + "\"Asr\":\"15:20\",\"Maghrib\":\"18:10\",\"Isha\":\"19:30\"},\"date\":{\"gregorian\":{\"day\":\"01\"},"
                    + "\"hijri\":{\"day\":\"01\",\"month\":{\"ar\":\"رجب\"},\"year\":\"1448\"}}}]}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        try {
            Prayers.sp(app).edit().putString("api", "http://127.0.0.1:" + s.getAddress().getPort()).apply();
            assertThrows(Exception.class, () -> Prayers.fetch(app, 0, 2026, 2));
            assertFalse(Prayers.has(app, 0, 2026, 2));
        } finally { s.stop(0); }
    }

    @Test public void refreshFetchesThisAndNextMonthAndSkipsAStoredOne() {
        LocalDate today = LocalDate.now(Prayers.ZONE), next = today.plusMonths(1);
        // A hand-put 04:00 for today must survive refresh, so the current month is skipped while
        // next month is fetched in full, one line per day.
        put(today, "04:00", "05:30", "11:50", "15:20", "18:10", "19:30");
        Prayers.refresh(app);
        assertEquals("04:00", Prayers.get(app, 0, today).t[0]);
        assertTrue(Prayers.has(app, 0, next.getYear(), next.getMonthValue()));
        assertEquals(next.lengthOfMonth(), Prayers.sp(app)
                .getString(Prayers.key(0, next.getYear(), next.getMonthValue()), "").split("\n").length);
    }
}
