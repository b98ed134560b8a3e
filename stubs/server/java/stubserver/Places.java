// Stand-in for the app's servers: place look-ups (name search, geo id, nearest to lat/lon) and country/continent positions, from places.json and regions.json.
package stubserver;

import stubserver.Data.Place;
import stubserver.Data.Region;
import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Places {

    private final Data data;

    Places(Data data) {
        this.data = data;
    }

    /** The place with this geo id; 404 when there is none. */
    Place get(String id) {
        for (Place p : data.places.places) {
            if (String.valueOf(p.geoId).equals(id == null ? null : id.trim())) return p;
        }
        throw new HttpError(404, "unknown geo id " + id);
    }

    Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place p : data.places.places) {
            double d = Data.km(lat, lon, p.lat, p.lon);
            if (d < bestKm) {
                bestKm = d;
                best = p;
            }
        }
        if (best == null) throw new HttpError(404, "no places");
        return best;
    }

    Region country(String code) {
        for (Region r : data.regions.countries) {
            if (r.code.equalsIgnoreCase(code)) return r;
        }
        return null;
    }

    /** S2 geodata/search?lat=&lon=: the nearest place as JaldaViaLocation. */
    Map<String, Object> byLatLon(Req r) {
        double lat = r.needDouble("lat");
        double lon = r.needDouble("lon");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new HttpError(400, "lat/lon out of range");
        return jaldaViaLocation(nearest(lat, lon));
    }

    static Map<String, Object> jaldaViaLocation(Place p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("GeoId", String.valueOf(p.geoId));
        m.put("Naam", p.name);
        m.put("Lat", p.lat);
        m.put("Lon", p.lon);
        m.put("CountryCode", p.countryCode);
        m.put("WarningId", p.warningId);
        return m;
    }

    /** S5 geo/search?name= and S6 geo/search?gid=. */
    Map<String, Object> search(Req r) {
        if (r.query.containsKey("gid")) return byGid(r.need("gid"));
        if (r.query.containsKey("name")) return byName(r.need("name"), r);
        throw new HttpError(400, "missing parameter name or gid");
    }

    private Map<String, Object> byGid(String gid) {
        Place p = get(gid);
        Map<String, Object> country = new LinkedHashMap<>();
        country.put("identifier", p.countryCode);
        Region c = country(p.countryCode);
        if (c != null) country.put("name", c.name);
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("geoId", String.valueOf(p.geoId));
        location.put("warningId", p.warningId);
        location.put("displayName", p.name);
        location.put("lat", p.lat);
        location.put("lon", p.lon);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("country", country);
        m.put("location", location);
        return m;
    }

    /**
     * Matches the folded query (case and accents ignored) against the folded name and aliases:
     * names that start with it come first, then names that contain it; within each, larger
     * population first.
     */
    private Map<String, Object> byName(String name, Req r) {
        String q = Data.fold(name);
        if (q.isEmpty()) throw new HttpError(400, "missing parameter name");
        List<Object[]> hits = new ArrayList<>(); // {place, startsWith, matched name}
        for (Place p : data.places.places) {
            Object[] hit = null;
            List<String> names = new ArrayList<>();
            names.add(p.name);
            names.addAll(p.aliases);
            for (String n : names) {
                String f = Data.fold(n);
                boolean starts = f.startsWith(q) || (" " + f).contains(" " + q);
                if (starts || f.contains(q)) {
                    if (hit == null || (starts && !(Boolean) hit[1])) hit = new Object[]{p, starts, n};
                }
            }
            if (hit != null) hits.add(hit);
        }
        hits.sort(Comparator.<Object[], Boolean>comparing(h -> !(Boolean) h[1])
                .thenComparing(h -> -((Place) h[0]).population));
        List<Map<String, Object>> places = new ArrayList<>();
        List<Map<String, Object>> skiPlaces = new ArrayList<>();
        for (Object[] h : hits) {
            Place p = (Place) h[0];
            List<Map<String, Object>> list = p.ski ? skiPlaces : places;
            list.add(place(p, (Boolean) h[1], (String) h[2], name, list.size() + 1, r));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("places", places);
        m.put("skiPlaces", skiPlaces);
        return m;
    }

    private Map<String, Object> place(Place p, boolean startsWith, String matched, String query, int order, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("geoId", p.geoId);
        m.put("warningIdentifier", p.warningId);
        m.put("type", p.type);
        m.put("language", p.language);
        m.put("displayName", p.name);
        m.put("startsWith", String.valueOf(startsWith));
        m.put("regionIdentifier", p.regionIdentifier);
        m.put("countryCode", p.countryCode);
        Region c = country(p.countryCode);
        m.put("countryName", c != null ? c.name : p.countryCode);
        m.put("lat", p.lat);
        m.put("lon", p.lon);
        m.put("searchTerm", query);
        m.put("indexSearch", Data.fold(matched));
        m.put("omitSearch", "false");
        m.put("population", p.population);
        m.put("orderId", order);
        m.put("url", r.selfBase + "/api.weather-service.example/v2/geo/search?gid=" + p.geoId);
        m.put("preferred", matched.equals(p.name));
        m.put("canonical_GeoId", p.geoId);
        return m;
    }

    /** S10/S11 kvs/country_key_X and kvs/continent_key_X (authkey required): LatLongResponse. */
    Map<String, Object> position(String key, Req r) {
        r.need("authkey");
        List<Region> list;
        String k;
        if (key.startsWith("country_key_")) {
            list = data.regions.countries;
            k = key.substring("country_key_".length());
        } else if (key.startsWith("continent_key_")) {
            list = data.regions.continents;
            k = key.substring("continent_key_".length());
        } else {
            throw new HttpError(404, "unknown key " + key);
        }
        String fk = Data.fold(k);
        for (Region reg : list) {
            boolean hit = reg.code != null && reg.code.equalsIgnoreCase(k) || Data.fold(reg.name).equals(fk);
            for (String alias : reg.keys) hit |= Data.fold(alias).equals(fk);
            if (hit) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("Latitude", reg.lat);
                m.put("Longitude", reg.lon);
                m.put("Name", reg.name);
                m.put("ZoomLevel", reg.zoom);
                return m;
            }
        }
        throw new HttpError(404, "unknown key " + key);
    }
}
