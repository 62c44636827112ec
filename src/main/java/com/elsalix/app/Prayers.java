/*
 * Caches monthly prayer timetables for a fixed list of cities in shared preferences and answers
 * lookups from that cache. fetch() downloads one month for a city index and stores it as one text
 * blob per city and month, and refresh() fills in the current and next month for the selected
 * city. get() and next() read those blobs back. Times are kept as HH:MM strings in the Cairo zone,
 * and next() turns them into an epoch-millisecond trigger for the next obligatory prayer.
 */
package com.elsalix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public class Prayers {

    public static final ZoneId ZONE = ZoneId.of("Africa/Cairo");

    public static final String[] CITY_NAMES = {
            "القاهرة", "الجيزة", "الإسكندرية", "القليوبية", "بورسعيد",
            "السويس", "دمياط", "الدقهلية", "الشرقية", "الغربية",
            "المنوفية", "البحيرة", "كفر الشيخ", "الإسماعيلية", "الفيوم",
            "بني سويف", "المنيا", "أسيوط", "سوهاج", "قنا", "الأقصر",
            "أسوان", "البحر الأحمر", "الوادي الجديد", "مطروح",
            "شمال سيناء", "جنوب سيناء"
    };
    /**
     * Latitude and longitude per city, in the same order as CITY_NAMES, so one city index selects
     * both its name and its coordinates.
     */
    static final double[][] COORDS = {
            {30.0444, 31.2357}, {30.0131, 31.2089}, {31.2001, 29.9187}, {30.4660, 31.1848},
            {31.2653, 32.3019}, {29.9668, 32.5498}, {31.4165, 31.8133}, {31.0409, 31.3785},
            {30.5877, 31.5020}, {30.7865, 31.0004}, {30.5972, 30.9876}, {31.0341, 30.4682},
            {31.1107, 30.9388}, {30.5965, 32.2715}, {29.3084, 30.8428}, {29.0661, 31.0994},
            {28.1099, 30.7503}, {27.1809, 31.1837}, {26.5591, 31.6948}, {26.1551, 32.7160},
            {25.6872, 32.6396}, {24.0889, 32.8998}, {27.2579, 33.8116}, {25.4390, 30.5586},
            {31.3543, 27.2373}, {31.1316, 33.7984}, {28.2417, 33.6222}
    };

    public static final String[] LABELS = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    /**
     * Indexes into Day.t for the five prayers, skipping index 1 (sunrise), which next() therefore
     * never returns.
     */
    public static final int[] PRAYER_IDX = {0, 2, 3, 4, 5};

    /**
     * One day's entry: t holds six HH:MM times in LABELS order, and hijri holds the date text
     * built by fetch().
     */
    public static class Day { public String[] t = new String[6]; public String hijri = ""; }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("elsalix", Context.MODE_PRIVATE);
    }

    /**
     * Selected city index from the "city" setting, 0 when unset.
     */
    public static int city(Context c) { return sp(c).getInt("city", 0); }

    /**
     * Preference key of one cached month, so each city and month is stored separately; city 2 and
     * month 7 give cal_2_<year>_7.
     */
    static String key(int city, int y, int m) { return "cal_" + city + "_" + y + "_" + m; }

    public static Day get(Context c, int city, LocalDate date) {
        Day d = fromMonth(c, city, date.getYear(), date.getMonthValue(), date.getDayOfMonth());
        if (d != null) return d;
        // When this month is not cached, the same day number is read from the previous month's
        // blob, clamped to that month's length, so the 31st falls back to day 30 of a 30-day
        // month.
        LocalDate prev = date.minusMonths(1);
        return fromMonth(c, city, prev.getYear(), prev.getMonthValue(),
                Math.min(date.getDayOfMonth(), prev.lengthOfMonth()));
    }

    /**
     * Scans the blob written by fetch(), one line per day in the form day|six times|hijri. Lines
     * with fewer than eight fields are skipped, and null means there is no blob or no line for
     * that day.
     */
    static Day fromMonth(Context c, int city, int y, int m, int day) {
        String blob = sp(c).getString(key(city, y, m), null);
        if (blob == null) return null;
        for (String line : blob.split("\n")) {
            String[] p = line.split("\\|");
            if (p.length < 8) continue;
            if (Integer.parseInt(p[0]) == day) {
                Day d = new Day();
                for (int i = 0; i < 6; i++) d.t[i] = p[1 + i];
                d.hijri = p[7];
                return d;
            }
        }
        return null;
    }

    public static boolean has(Context c, int city, int y, int m) {
        return sp(c).contains(key(city, y, m));
    }

    // Blocking — call off the UI thread
    public static void fetch(Context c, int city, int y, int m) throws Exception {
        // The timezone is fixed to match ZONE, so stored times and next() agree. The server's
        // address is the "api" setting.
        String url = sp(c).getString("api", "https://api.aladhan.com") + "/v1/calendar/" + y + "/" + m
                + "?latitude=" + COORDS[city][0] + "&longitude=" + COORDS[city][1]
                + "&method=5&timezonestring=Africa/Cairo";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        StringBuilder body = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) body.append(line);
        }
        // Each element of data becomes one blob line, with each timing cut to its first five
        // characters, the HH:MM form that at() and fmt12() parse by position.
        JSONArray arr = new JSONObject(body.toString()).getJSONArray("data");
        StringBuilder out = new StringBuilder();
        String[] keys = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
        for (int i = 0; i < arr.length(); i++) {
            JSONObject d = arr.getJSONObject(i);
            JSONObject t = d.getJSONObject("timings");
            JSONObject h = d.getJSONObject("date").getJSONObject("hijri");
            int g = Integer.parseInt(d.getJSONObject("date").getJSONObject("gregorian").getString("day"));
            out.append(g);
            for (String k : keys) out.append('|').append(t.getString(k).substring(0, 5));
            out.append('|').append(h.getString("day")).append(' ')
                    .append(h.getJSONObject("month").getString("ar")).append(' ')
                    .append(h.getString("year")).append('\n');
        }
        // Checked after the whole response is parsed, so a response with fewer than 28 days throws
        // and leaves any earlier blob for that month as it was.
        if (arr.length() < 28) throw new Exception("short month");
        sp(c).edit().putString(key(city, y, m), out.toString()).apply();
    }

    // Tops up this + next month
    public static void refresh(Context c) {
        int city = city(c);
        LocalDate now = LocalDate.now(ZONE);
        LocalDate next = now.plusMonths(1);
        // Next month is included so that lookups just past the end of this month still find data.
        for (int[] ym : new int[][] {{now.getYear(), now.getMonthValue()}, {next.getYear(), next.getMonthValue()}}) {
            if (has(c, city, ym[0], ym[1])) continue;
            // A month that fails to download stays absent, so has() returns false and the next
            // refresh tries it again.
            try { fetch(c, city, ym[0], ym[1]); }
            catch (Exception ignored) {}
        }
    }

    public static LocalDateTime at(LocalDate d, String hhmm) {
        // Reads hours and minutes from fixed positions, so hhmm must start with HH:MM.
        return d.atTime(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(3, 5)));
    }

    // {trigger millis, prayer index} — 5 obligatory only
    public static long[] next(Context c) {
        int city = city(c);
        LocalDateTime now = LocalDateTime.now(ZONE);
        // Looks at today and the next two days, skipping days without cached data, and returns the
        // first obligatory prayer strictly after now. It returns null when none of the three days
        // has one.
        for (int i = 0; i < 3; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            Day day = get(c, city, d);
            if (day == null) continue;
            for (int pi : PRAYER_IDX) {
                LocalDateTime t = at(d, day.t[pi]);
                // The local time is interpreted in ZONE, which matches the timezone fetch()
                // requests.
                if (t.isAfter(now)) return new long[] { t.atZone(ZONE).toInstant().toEpochMilli(), pi };
            }
        }
        return null;
    }

    public static String fmt12(String hhmm) {
        int h = Integer.parseInt(hhmm.substring(0, 2)), m = Integer.parseInt(hhmm.substring(3, 5));
        String ap = h >= 12 ? "م" : "ص";
        // Converts to 12-hour form: 13:05 gives 1:05 with the afternoon marker, and 00:30 gives
        // 12:30 with the morning marker.
        h = h % 12; if (h == 0) h = 12;
        return h + ":" + (m < 10 ? "0" : "") + m + " " + ap;
    }
}
