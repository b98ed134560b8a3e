// Stand-in for the app's servers: sun and moon times of the complete forecast (LocationData.Astro), computed with the sunrise equation and the mean lunar month.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Astro {

    private static final long DAY = 86_400_000L;
    /** A new moon: 2000-01-06 18:14 UTC. */
    private static final long NEW_MOON = 947_182_440_000L;
    private static final double SYNODIC_DAYS = 29.530588853;

    private Astro() {
    }

    /** Sunrise and sunset (epoch ms) of the day that starts at dayStart, at lat/lon (east positive). */
    static long[] sun(double lat, double lon, long dayStart) {
        double jdNoon = (dayStart + DAY / 2) / (double) DAY + 2440587.5;
        double n = Math.round(jdNoon - 2451545.0); // days since 2000-01-01 12:00 UT, at this day's noon
        double jStar = n - lon / 360.0;
        double m = (357.5291 + 0.98560028 * jStar) % 360;
        double mr = Math.toRadians(m);
        double c = 1.9148 * Math.sin(mr) + 0.02 * Math.sin(2 * mr) + 0.0003 * Math.sin(3 * mr);
        double lambda = Math.toRadians((m + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + jStar + 0.0053 * Math.sin(mr) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double phi = Math.toRadians(lat);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        double rise = transit - w / 360;
        double set = transit + w / 360;
        return new long[]{toMillis(rise), toMillis(set)};
    }

    private static long toMillis(double jd) {
        return Math.round((jd - 2440587.5) * DAY);
    }

    /** The next time at or after t that the moon reaches this phase (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter). */
    static long nextPhase(long t, double phase) {
        double syn = SYNODIC_DAYS * DAY;
        double k = Math.ceil((t - NEW_MOON) / syn - phase);
        return Math.round(NEW_MOON + (k + phase) * syn);
    }

    static Map<String, Object> of(Data data, double lat, double lon, long today, long now) {
        long[] s = sun(lat, lon, today);
        long[] y = sun(lat, lon, today - DAY);
        long length = s[1] - s[0];
        long diffMinutes = Math.round(((s[1] - s[0]) - (y[1] - y[0])) / 60_000.0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CurrentTime", data.local("HH:mm", now));
        m.put("Datum", data.local("yyyy-MM-dd", today));
        m.put("DayLength", String.format("%02d:%02d", length / 3_600_000L, (length / 60_000L) % 60));
        m.put("DayLengthDiff", (int) diffMinutes);
        Map<String, Object> moon = new LinkedHashMap<>();
        moon.put("EK", data.local("yyyy-MM-dd HH:mm", nextPhase(now, 0.25)));
        moon.put("VM", data.local("yyyy-MM-dd HH:mm", nextPhase(now, 0.5)));
        moon.put("LK", data.local("yyyy-MM-dd HH:mm", nextPhase(now, 0.75)));
        moon.put("NM", data.local("yyyy-MM-dd HH:mm", nextPhase(now, 0)));
        m.put("MoonPhase", moon);
        // SunRise/SunSet are java.util.Date for the app's Gson: ISO 8601 with offset parses with
        // Gson's default adapter and with a "yyyy-MM-dd'T'HH:mm:ss" pattern alike.
        m.put("SunRise", data.local("yyyy-MM-dd'T'HH:mm:ssXXX", s[0]));
        m.put("SunRise_ISO", data.local("yyyy-MM-dd'T'HH:mm:ssZ", s[0]));
        m.put("SunSet", data.local("yyyy-MM-dd'T'HH:mm:ssXXX", s[1]));
        m.put("SunSet_ISO", data.local("yyyy-MM-dd'T'HH:mm:ssZ", s[1]));
        return m;
    }
}
