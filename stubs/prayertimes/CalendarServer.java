/*
 * Stand-in for the prayer-times API that Prayers.fetch reads (api.aladhan.com), for tests and the
 * start: only GET /v1/calendar/{year}/{month}?latitude=&longitude=&method=5&timezonestring=.
 * Every answer is computed from the request: the times with the adhan library (method 5, the
 * Egyptian General Authority of Survey), the Hijri date with java.time's Hijrah calendar.
 */
package prayertimes;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class CalendarServer {
    static final DateTimeFormatter HIJRI = DateTimeFormatter.ofPattern("dd|MMMM|yyyy", new Locale("ar"));

    /** Serves on 127.0.0.1 at port (0 for any free one); the bound port is getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/v1/calendar/", CalendarServer::calendar);
        s.start();
        return s;
    }

    static void calendar(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().split("/");
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? p[1] : "");
        }
        int code = 200;
        String body;
        try {
            // Only method 5 is served here; any other method gets a 400, whereas the public API
            // computes its other methods too.
            if (!"5".equals(q.get("method"))) throw new IllegalArgumentException("method");
            body = month(YearMonth.of(Integer.parseInt(path[3]), Integer.parseInt(path[4])),
                    new Coordinates(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))),
                    ZoneId.of(q.get("timezonestring")));
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"code\":400,\"status\":\"Bad Request\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static String month(YearMonth ym, Coordinates at, ZoneId zone) {
        CalculationParameters params = CalculationMethod.EGYPTIAN.getParameters();
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        StringJoiner days = new StringJoiner(",", "{\"code\":200,\"status\":\"OK\",\"data\":[", "]}");
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
            PrayerTimes t = new PrayerTimes(at, new DateComponents(ym.getYear(), ym.getMonthValue(), d), params);
            StringJoiner timings = new StringJoiner(",", "{", "}");
            String[] names = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
            Date[] times = {t.fajr, t.sunrise, t.dhuhr, t.asr, t.maghrib, t.isha};
            for (int i = 0; i < 6; i++)
                timings.add("\"" + names[i] + "\":\"" + hm.format(times[i].toInstant()) + "\"");
            String[] h = HIJRI.format(HijrahDate.from(ym.atDay(d))).split("\\|");
            days.add("{\"timings\":" + timings + ",\"date\":{\"gregorian\":{\"day\":\"" + String.format("%02d", d)
                    + "\"},\"hijri\":{\"day\":\"" + h[0] + "\",\"month\":{\"ar\":\"" + h[1]
                    + "\"},\"year\":\"" + h[2] + "\"}}}");
        }
        return days.toString();
    }
}
