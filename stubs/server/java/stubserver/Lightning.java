// Stand-in for the app's servers: live lightning strikes (flash/live), repeating the strikes of lightning.json every cycle so that they always fall in the last minutes.
package stubserver;

import stubserver.Data.LightningFile;
import stubserver.Data.Strike;
import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Lightning {

    private final LightningFile file;

    Lightning(Data data) {
        this.file = data.lightning;
    }

    /** One strike at one moment. */
    static class Occurrence {
        final Strike strike;
        final int index;
        final long millis;

        Occurrence(Strike strike, int index, long millis) {
            this.strike = strike;
            this.index = index;
            this.millis = millis;
        }
    }

    /** Every strike that happened after sinceMillis and at or before nowMillis, oldest first (at most one cycle back). */
    List<Occurrence> between(long sinceMillis, long nowMillis) {
        long cycle = file.cycleSeconds * 1000L;
        long since = Math.max(sinceMillis, nowMillis - cycle);
        List<Occurrence> out = new ArrayList<>();
        for (int i = 0; i < file.strikes.size(); i++) {
            Strike s = file.strikes.get(i);
            long off = (s.offset % file.cycleSeconds) * 1000L;
            // the latest time <= now that is congruent to the offset
            long t = Math.floorDiv(nowMillis - off, cycle) * cycle + off;
            if (t > since) out.add(new Occurrence(s, i, t));
        }
        out.sort((a, b) -> Long.compare(a.millis, b.millis));
        return out;
    }

    /** Distance in km from the point to the nearest strike of the last window, or -1 when there was none. */
    double nearestKm(double lat, double lon, long nowMillis) {
        double best = -1;
        for (Occurrence o : between(nowMillis - file.windowSeconds * 1000L, nowMillis)) {
            double d = Data.km(lat, lon, o.strike.lat, o.strike.lon);
            if (best < 0 || d < best) best = d;
        }
        return best;
    }

    float redKm() {
        return file.redKm;
    }

    float orangeKm() {
        return file.orangeKm;
    }

    /**
     * S1 flash/live?timestamp=T: the strikes after T (milliseconds, as the app's update token);
     * T = 0 gives the strikes of the last window. "update" is the token for the next call.
     */
    Map<String, Object> live(Req r) {
        String ts = r.need("timestamp");
        long since;
        try {
            since = Long.parseLong(ts.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "timestamp is not a number: " + ts);
        }
        long now = Data.now();
        if (since <= 0) since = now - file.windowSeconds * 1000L;
        List<Map<String, Object>> flashes = new ArrayList<>();
        for (Occurrence o : between(since, now)) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("lat", o.strike.lat);
            f.put("lon", o.strike.lon);
            f.put("key", "s" + o.index + "-" + o.millis / 1000);
            flashes.add(f);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", flashes);
        m.put("update", now);
        return m;
    }
}
