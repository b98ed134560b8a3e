// Stand-in for the app's servers: complete forecast (meteo/complete), rain forecast and last hour (splash), meteorologist block (news/forecast), computed from places.json, lightning.json and meteo.json relative to now.
package stubserver;

import stubserver.Data.Day;
import stubserver.Data.Place;
import stubserver.Data.Region;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Weather {

    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;
    static final long FRAME = 5 * MINUTE;
    /** Frames of the rain series before now (index 12 of Place.rain is now). */
    static final int PAST_FRAMES = 12;
    static final int FUTURE_FRAMES = 24;
    /** Rain intensity (mm/h) from which a frame counts as wet. */
    static final float WET = 0.1f;
    static final String[] DAY_PARTS = {"night", "morning", "afternoon", "evening"};

    private final Data data;
    private final Places places;
    private final Lightning lightning;

    Weather(Data data, Places places, Lightning lightning) {
        this.data = data;
        this.places = places;
        this.lightning = lightning;
    }

    // ---------------------------------------------------------------- frames and rain

    /** Start of the 5-minute frame that holds t. */
    static long slot(long t) {
        return Math.floorDiv(t, FRAME) * FRAME;
    }

    static String layerName(String prefix, long t) {
        return prefix + "_" + Data.utc("yyyyMMddHHmm").format(new java.util.Date(t));
    }

    /** Rain in mm/h at a place for frame k (k = 0 is now, -12 an hour ago, 24 two hours ahead); 0 outside the series. */
    static float rainAt(Place p, int k) {
        int i = k + PAST_FRAMES;
        return i >= 0 && i < p.rain.size() ? p.rain.get(i) : 0f;
    }

    /** Chance of rain (%) shown with a frame: 0 when dry, rising towards 100 with the intensity. */
    static float chance(float mmPerHour) {
        if (mmPerHour < WET) return 0f;
        return (float) Math.round(100 - 50 * Math.exp(-mmPerHour));
    }

    private List<Map<String, Object>> precipFrames(Place p, int from, int to, boolean hd, Req r) {
        long now = slot(Data.now());
        List<Map<String, Object>> list = new ArrayList<>();
        for (int k = from; k <= to; k++) {
            long t = now + k * FRAME;
            float mm = rainAt(p, k);
            Map<String, Object> m = new LinkedHashMap<>();
            String layer = layerName("splash", t);
            m.put("layerName", layer);
            if (hd) m.put("layerNameHD", r.selfBase + "/tileserver.example/hd/" + layer + ".png");
            m.put("dateTime", Data.utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new java.util.Date(t)));
            m.put("time", data.local("HH:mm", t));
            m.put("precipAmount", mm);
            m.put("precipChance", chance(mm));
            list.add(m);
        }
        return list;
    }

    /** First wet frame from now on (0..24), or -1 when the next two hours stay dry. */
    private static int firstWet(Place p) {
        for (int k = 0; k <= FUTURE_FRAMES; k++) {
            if (rainAt(p, k) >= WET) return k;
        }
        return -1;
    }

    /** Summary key: no_rain (green), raining (red), rain_soon within 30 minutes (red), rain_expected later (orange). */
    private static String[] rainState(Place p) {
        int k = firstWet(p);
        if (k < 0) return new String[]{"no_rain", "green"};
        if (k == 0) return new String[]{"raining", "red"};
        if (k <= 6) return new String[]{"rain_soon", "red"};
        return new String[]{"rain_expected", "orange"};
    }

    private Map<String, Object> summary(Place p) {
        String[] state = rainState(p);
        int k = firstWet(p);
        long start = slot(Data.now()) + Math.max(k, 0) * FRAME;
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("locname", p.name);
        s.put("lon", (float) p.lon);
        s.put("lat", (float) p.lat);
        s.put("text", state[0]);
        s.put("precipstarttime", k < 0 ? null : data.local("HH:mm", start));
        s.put("rainstarttimelt", k < 0 ? "0" : String.valueOf(start / 1000));
        s.put("color", state[1]);
        s.put("available", !p.rain.isEmpty());
        return s;
    }

    /** S8 splash/{id}/snowforecast?usehd=0|1&showmercator=1: 25 frames from now, every 5 minutes. */
    Map<String, Object> splash(String id, Req r) {
        Place p = places.get(id);
        boolean hd = "1".equals(r.opt("usehd", "0"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", precipFrames(p, 0, FUTURE_FRAMES, hd, r));
        m.put("summary", summary(p));
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("endpoint", r.selfBase + "/tileserver.example/tiles/splash/{t}/{z}/{x}/{y}.png");
        Map<String, Object> area = new LinkedHashMap<>();
        area.put("default", data.maps.defaultZoom);
        area.put("custom", data.maps.customZoom);
        meta.put("customArea", area);
        m.put("metadata", meta);
        return m;
    }

    /** S9 splash/{id}/obs?usehd=0|1&showmercator=1: the 13 frames of the last hour, up to now. */
    Map<String, Object> lastHour(String id, Req r) {
        Place p = places.get(id);
        boolean hd = "1".equals(r.opt("usehd", "0"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", precipFrames(p, -PAST_FRAMES, 0, hd, r));
        m.put("summary", summary(p));
        return m;
    }

    // ---------------------------------------------------------------- complete forecast

    private Map<String, String> texts(String lang) {
        Map<String, String> t = data.meteo.texts.get(lang == null ? "en" : lang.toLowerCase(Locale.ROOT));
        return t != null ? t : data.meteo.texts.get("en");
    }

    private long startOfToday(long now) {
        Calendar c = Calendar.getInstance(data.zone);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private long dayStart(long today, int d) {
        Calendar c = Calendar.getInstance(data.zone);
        c.setTimeInMillis(today);
        c.add(Calendar.DAY_OF_MONTH, d);
        return c.getTimeInMillis();
    }

    private int hourOf(long t) {
        Calendar c = Calendar.getInstance(data.zone);
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /** Index of the day (0 = today) that holds t, limited to the days in the data. */
    private int dayIndex(Place p, long today, long t) {
        int d = 0;
        while (d < p.days.size() - 1 && dayStart(today, d + 1) <= t) d++;
        return d;
    }

    /** Temperature at t: a cosine curve through each day's minimum at 05:00 and maximum at 15:00. */
    private double temperature(Place p, long today, long t) {
        List<long[]> at = new ArrayList<>();
        List<Float> val = new ArrayList<>();
        for (int d = 0; d < p.days.size(); d++) {
            long s = dayStart(today, d);
            at.add(new long[]{s + 5 * HOUR});
            val.add(p.days.get(d).tmin);
            at.add(new long[]{s + 15 * HOUR});
            val.add(p.days.get(d).tmax);
        }
        if (t <= at.get(0)[0]) return val.get(0);
        for (int i = 1; i < at.size(); i++) {
            long a = at.get(i - 1)[0], b = at.get(i)[0];
            if (t <= b) {
                double f = (t - a) / (double) (b - a);
                double w = (1 - Math.cos(Math.PI * f)) / 2;
                return val.get(i - 1) + (val.get(i) - val.get(i - 1)) * w;
            }
        }
        return val.get(val.size() - 1);
    }

    /** Rain (mm) in one hour of a day: the day's rain falls evenly from 10:00 to 22:00. */
    private static double hourRain(Day d, int hour) {
        return hour >= 10 && hour < 22 ? d.rain / 12.0 : 0;
    }

    private static int hourRainProb(Day d, int hour) {
        return hour >= 10 && hour < 22 ? d.rainProb : d.rainProb / 2;
    }

    private static void putWind(Map<String, Object> m, Day d) {
        double ms = Data.round1(0.836 * Math.pow(d.bft, 1.5));
        m.put("DDDD", d.bft == 0 ? "STIL" : d.wind);
        m.put("FFFF", (float) d.bft);
        m.put("FFFF_KTS", (float) Math.round(ms * 1.943844));
        m.put("FFFF_KMH", (float) Math.round(ms * 3.6));
        m.put("FFFF_MS", (float) ms);
        m.put("FFFF_MPH", (float) Math.round(ms * 2.236936));
    }

    private Map<String, Object> hourly(Place p, long today, long t) {
        Day d = p.days.get(dayIndex(p, today, t));
        int h = hourOf(t);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ValidDay", data.local("yyyy-MM-dd", t));
        m.put("ValidDt", data.local("yyyy-MM-dd'T'HH:mm:ss", t));
        m.put("TTTT", String.valueOf(Math.round(temperature(p, today, t))));
        m.put("RRRR", (float) Data.round1(hourRain(d, h)));
        m.put("RRRK", String.valueOf(hourRainProb(d, h)));
        m.put("RHRH", String.valueOf(d.humidity));
        m.put("WXCO", d.code);
        putWind(m, d);
        m.put("PPPP", p.pressure);
        m.put("SSSP", String.valueOf(h >= 7 && h < 20 ? d.sun : 0));
        return m;
    }

    private Map<String, Object> daypart(Place p, long today, long start) {
        Day d = p.days.get(dayIndex(p, today, start));
        int h0 = hourOf(start);
        double temp = 0, rain = 0;
        int prob = 0;
        for (int i = 0; i < 6; i++) {
            temp += temperature(p, today, start + i * HOUR + HOUR / 2) / 6;
            rain += hourRain(d, (h0 + i) % 24);
            prob = Math.max(prob, hourRainProb(d, (h0 + i) % 24));
        }
        String part = DAY_PARTS[h0 / 6];
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ValidDay", data.local("yyyy-MM-dd", start));
        m.put("ValidDt", data.local("yyyy-MM-dd'T'HH:mm:ss", start));
        m.put("DayPart", part);
        m.put("TTTT", String.valueOf(Math.round(temp)));
        m.put("RRRR", (float) Data.round1(rain));
        m.put("RRRK", String.valueOf(prob));
        m.put("RHRH", String.valueOf(d.humidity));
        m.put("WXCO", d.code);
        putWind(m, d);
        m.put("PPPP", p.pressure);
        m.put("SSSP", String.valueOf(part.equals("night") ? 0 : part.equals("evening") ? d.sun / 2 : d.sun));
        return m;
    }

    private Map<String, Object> fullday(Place p, long today, int i) {
        Day d = p.days.get(i);
        long start = dayStart(today, i);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ValidDay", data.local("yyyy-MM-dd", start));
        m.put("ValidDt", data.local("yyyy-MM-dd'T'HH:mm:ss", start));
        m.put("TTTT", String.valueOf(Math.round(d.tmax)));
        m.put("TXTX", String.valueOf(Math.round(d.tmax)));
        m.put("TNTN", String.valueOf(Math.round(d.tmin)));
        m.put("RRRR", (float) Data.round1(d.rain));
        m.put("RRRK", String.valueOf(d.rainProb));
        m.put("RHRH", String.valueOf(d.humidity));
        m.put("WXCO", d.code);
        putWind(m, d);
        m.put("PPPP", p.pressure);
        m.put("SSSD", d.sunMinutes);
        m.put("SSSP", String.valueOf(d.sun));
        return m;
    }

    private Map<String, Object> obs(Place p, long today, long now) {
        long t = Math.floorDiv(now, 10 * MINUTE) * 10 * MINUTE;
        Day d = p.days.get(0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ValidDay", data.local("yyyy-MM-dd", t));
        m.put("ValidDt", data.local("yyyy-MM-dd'T'HH:mm:ss", t));
        m.put("TTTT", String.valueOf(Data.round1(temperature(p, today, t))));
        m.put("RRRR", rainAt(p, 0));
        m.put("RHRH", String.valueOf(d.humidity));
        m.put("WXCO", rainAt(p, 0) >= WET && !d.code.equals("thunder") ? "rain" : d.code);
        putWind(m, d);
        m.put("PPPP", p.pressure);
        m.put("VVVV", p.visibility);
        return m;
    }

    private Map<String, Object> splashWarning(Place p, Map<String, String> tx) {
        String[] state = rainState(p);
        int k = firstWet(p);
        String start = k < 0 ? null : data.local("HH:mm", slot(Data.now()) + k * FRAME);
        boolean active = !state[1].equals("green");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Title", tx.get("splashTitle"));
        m.put("Text", String.format(tx.get(state[0]), start));
        m.put("Color", state[1]);
        m.put("Active", active);
        m.put("active", active);
        m.put("RainStart", start);
        return m;
    }

    private Map<String, Object> flashWarning(Place p, Map<String, String> tx, long now) {
        double km = lightning.nearestKm(p.lat, p.lon, now);
        String color = km < 0 ? "green" : km <= lightning.redKm() ? "red" : km <= lightning.orangeKm() ? "orange" : "green";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Title", tx.get("flashTitle"));
        m.put("Text", km < 0 ? tx.get("flash_none") : String.format(Locale.ROOT, tx.get("flash_near"), Data.round1(km)));
        m.put("Color", color);
        m.put("Active", !color.equals("green"));
        m.put("active", !color.equals("green"));
        if (km >= 0) m.put("Distance", String.valueOf(Data.round1(km)));
        return m;
    }

    /** S4 meteo/complete/{id}?lang=xx: LocationData of the place with this geo id. */
    Map<String, Object> complete(String id, Req r) {
        Place p = places.get(id);
        Map<String, String> tx = texts(r.opt("lang", "en"));
        long now = Data.now();
        long today = startOfToday(now);

        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> warnings = new LinkedHashMap<>();
        warnings.put("Elements", p.warnings);
        m.put("MeteoWarning", warnings);
        m.put("Splash", splashWarning(p, tx));
        m.put("Flash", flashWarning(p, tx, now));

        List<Map<String, Object>> parts = new ArrayList<>();
        long partStart = today + (hourOf(now) / 6) * 6 * HOUR;
        for (int i = 0; i < 4; i++) {
            parts.add(daypart(p, today, partStart + i * 6 * HOUR));
        }
        m.put("Daypart", parts);

        List<Map<String, Object>> days = new ArrayList<>();
        for (int i = 0; i < p.days.size(); i++) days.add(fullday(p, today, i));
        m.put("Fullday", days);

        List<Map<String, Object>> hours = new ArrayList<>();
        long hour = Math.floorDiv(now, HOUR) * HOUR;
        long end = dayStart(today, p.days.size());
        for (int i = 0; i < 48 && hour + i * HOUR < end; i++) hours.add(hourly(p, today, hour + i * HOUR));
        m.put("Hourly", hours);

        Map<String, Object> geo = new LinkedHashMap<>();
        geo.put("GeoId", String.valueOf(p.geoId));
        geo.put("Naam", p.name);
        geo.put("Lat", p.lat);
        geo.put("Lon", p.lon);
        geo.put("CountryCode", p.countryCode);
        Region c = places.country(p.countryCode);
        geo.put("Country", c != null ? c.name : p.countryCode);
        m.put("Geo", geo);
        m.put("Astro", Astro.of(data, p.lat, p.lon, today, now));
        m.put("Obs", obs(p, today, now));
        return m;
    }

    // ---------------------------------------------------------------- meteorologist block

    /** S7 news/forecast: the meteorologist's block, its text ending with today's maxima of the places. */
    Map<String, Object> meteoBlock(Req r) {
        Data.Meteorologist mt = data.meteo.meteorologist;
        StringBuilder text = new StringBuilder(mt.text);
        String sep = " ";
        for (Place p : data.places.places) {
            if (p.ski || p.days.isEmpty()) continue;
            text.append(sep).append(p.name).append(' ').append(Math.round(p.days.get(0).tmax)).append("°");
            sep = ", ";
        }
        text.append('.');
        Map<String, Object> forecast = new LinkedHashMap<>();
        forecast.put("Title", mt.title);
        forecast.put("Text", text.toString());
        Map<String, Object> who = new LinkedHashMap<>();
        who.put("Author", mt.author);
        who.put("Thumb", r.selfBase + "/api.weather-service.example/v2/news/thumb/" + Data.fold(mt.author).replace(' ', '-') + ".png");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Forecast", forecast);
        m.put("Meteorologist", who);
        return m;
    }
}
