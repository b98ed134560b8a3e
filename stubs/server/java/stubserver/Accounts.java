// Stand-in for the app's servers: push registration and subscriptions (app.weather-service.example/subscriber), the alerts service (users, services, locations, topics) and the SKU list, held in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.Data.Place;
import stubserver.Data.Service;
import stubserver.Data.TopicDef;
import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Accounts {

    private final Data data;
    private final Places places;

    /** Push registrations by id, and the subscriptions last posted for each. */
    private final Map<String, JsonObject> registrations = new HashMap<>();
    private final Map<String, JsonObject> subscriptions = new HashMap<>();
    private int nextRegistration = 1;

    /** Alerts users by guid. */
    private final Map<String, User> users = new HashMap<>();
    private int nextLocationId = 1;

    private static class User {
        String language;
        /** Service subscriptions by service id. */
        final Map<String, Map<String, Object>> services = new LinkedHashMap<>();
        final List<Map<String, Object>> locations = new ArrayList<>();
        /** Topic subscriptions by service id. */
        final Map<String, List<Map<String, Object>>> topics = new HashMap<>();
    }

    Accounts(Data data, Places places) {
        this.data = data;
        this.places = places;
    }

    private static JsonObject object(Req r) {
        JsonElement e = r.json();
        if (!e.isJsonObject()) throw new HttpError(400, "body must be a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonArray array(Req r) {
        JsonElement e = r.json();
        if (!e.isJsonArray()) throw new HttpError(400, "body must be a JSON array");
        return e.getAsJsonArray();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String needString(JsonObject o, String key) {
        String s = string(o, key);
        if (s == null || s.isEmpty()) throw new HttpError(400, "missing field " + key);
        return s;
    }

    // ---------------------------------------------------------------- push (S17, S18)

    /** S17 POST subscriber: stores the registration (token required); a known id is updated, otherwise a new id is given. */
    synchronized Map<String, Object> register(Req r) {
        JsonObject reg = object(r);
        needString(reg, "token");
        String id = string(reg, "id");
        if (id == null || !registrations.containsKey(id)) {
            id = "p" + nextRegistration++;
        }
        reg.addProperty("id", id);
        registrations.put(id, reg);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        return m;
    }

    /** GET subscriber/{id}: the stored registration (for tests). */
    synchronized JsonObject registration(String id) {
        JsonObject reg = registrations.get(id);
        if (reg == null) throw new HttpError(404, "unknown subscriber " + id);
        return reg;
    }

    /** S18 POST subscriber/{id}/subscriptions: replaces the subscriber's splash and warning subscriptions. */
    synchronized JsonObject subscribe(String id, Req r) {
        registration(id);
        JsonObject subs = object(r);
        for (String list : new String[]{"splash", "warning"}) {
            JsonElement e = subs.get(list);
            if (e != null && !e.isJsonNull() && !e.isJsonArray()) throw new HttpError(400, list + " must be an array");
        }
        subscriptions.put(id, subs);
        return subs;
    }

    /** GET subscriber/{id}/subscriptions: what was last posted (for tests). */
    synchronized JsonObject subscriptions(String id) {
        registration(id);
        JsonObject subs = subscriptions.get(id);
        if (subs == null) {
            subs = new JsonObject();
            subs.add("splash", new JsonArray());
            subs.add("warning", new JsonArray());
        }
        return subs;
    }

    // ---------------------------------------------------------------- alerts (S19-S25)

    private User user(String guid) {
        User u = users.get(guid);
        if (u == null) throw new HttpError(404, "unknown user " + guid);
        return u;
    }

    private Service service(String serviceId) {
        for (Service s : data.alerts.services) {
            if (s.serviceId.equals(serviceId)) return s;
        }
        throw new HttpError(404, "unknown service " + serviceId);
    }

    /** S19 POST api/user {"language"}: a new user; answers {"guid"}. */
    synchronized Map<String, Object> newUser(Req r) {
        User u = new User();
        u.language = needString(object(r), "language");
        String guid = UUID.randomUUID().toString();
        users.put(guid, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("guid", guid);
        return m;
    }

    /** S20 POST api/user/{guid}/service: subscribes the user's device (target) to a service by name; answers it with its serviceId. */
    synchronized Map<String, Object> subscribeService(String guid, Req r) {
        User u = user(guid);
        JsonObject b = object(r);
        String name = needString(b, "serviceName");
        String target = needString(b, "target");
        Service s = null;
        for (Service x : data.alerts.services) {
            if (x.serviceName.equals(name)) s = x;
        }
        if (s == null) throw new HttpError(404, "unknown service name " + name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("serviceName", s.serviceName);
        m.put("endpointType", string(b, "endpointType") != null ? string(b, "endpointType") : "Android");
        m.put("target", target);
        m.put("platform", string(b, "platform"));
        m.put("os", string(b, "os"));
        m.put("serviceId", s.serviceId);
        u.services.put(s.serviceId, m);
        return m;
    }

    /** S21 GET api/user/{guid}/location. */
    synchronized List<Map<String, Object>> locations(String guid) {
        return user(guid).locations;
    }

    /** S22 POST api/user/{guid}/location [{"geoid"}]: replaces the user's locations; an unknown geo id answers 404. */
    synchronized List<Map<String, Object>> saveLocations(String guid, Req r) {
        User u = user(guid);
        List<Map<String, Object>> next = new ArrayList<>();
        for (JsonElement e : array(r)) {
            if (!e.isJsonObject()) throw new HttpError(400, "each location must be {\"geoid\": ...}");
            Place p = places.get(needString(e.getAsJsonObject(), "geoid"));
            Map<String, Object> loc = null;
            for (Map<String, Object> old : u.locations) {
                if (old.get("geoId").equals(String.valueOf(p.geoId))) loc = old;
            }
            if (loc == null) {
                loc = new LinkedHashMap<>();
                loc.put("id", nextLocationId++);
                loc.put("geoId", String.valueOf(p.geoId));
                loc.put("quadKey", quadKey(p.lat, p.lon, data.alerts.quadKeyZoom));
                loc.put("latitude", p.lat);
                loc.put("longitude", p.lon);
                loc.put("countryCode", p.countryCode);
                loc.put("cityName", p.name);
            }
            next.add(loc);
        }
        u.locations.clear();
        u.locations.addAll(next);
        return u.locations;
    }

    /** Bing-style quadkey of the Web Mercator tile holding the point at this zoom. */
    static String quadKey(double lat, double lon, int zoom) {
        // Unlike the TileSystem code that Bing Maps publishes for quadkeys, which clips latitude
        // to about ±85.05° and clamps the tile x and y to 0..2^zoom-1, this version does neither.
        // A point beyond that latitude, or a longitude of exactly 180, therefore gives an x or y
        // outside the tile grid.
        double n = 1 << zoom;
        int x = (int) Math.floor((lon + 180) / 360 * n);
        double latR = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latR) + 1 / Math.cos(latR)) / Math.PI) / 2 * n);
        StringBuilder sb = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            int mask = 1 << (i - 1);
            sb.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
        }
        return sb.toString();
    }

    /** S23 GET api/service/{serviceId}/topic. */
    synchronized List<Map<String, Object>> topics(String serviceId) {
        Service s = service(serviceId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (TopicDef t : s.topics) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id);
            m.put("name", t.name);
            m.put("status", t.status);
            m.put("Strategy", t.Strategy);
            m.put("serviceId", s.serviceId);
            list.add(m);
        }
        return list;
    }

    /** S24 POST api/user/{guid}/service/{serviceId}/topic [{"topicid","name","locations"}]: replaces the user's topics of the service. */
    synchronized List<Map<String, Object>> subscribeTopics(String guid, String serviceId, Req r) {
        User u = user(guid);
        Service s = service(serviceId);
        if (!u.services.containsKey(serviceId)) throw new HttpError(404, "user " + guid + " has no subscription to service " + serviceId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (JsonElement e : array(r)) {
            if (!e.isJsonObject()) throw new HttpError(400, "each topic must be an object");
            JsonObject o = e.getAsJsonObject();
            String topicId = needString(o, "topicid");
            TopicDef topic = null;
            for (TopicDef t : s.topics) {
                if (t.id.equals(topicId)) topic = t;
            }
            if (topic == null) throw new HttpError(400, "topic " + topicId + " is not a topic of service " + serviceId);
            List<Map<String, Object>> locs = new ArrayList<>();
            JsonElement ids = o.get("locations");
            if (ids != null && ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) {
                    Place p = places.get(id.getAsString());
                    Map<String, Object> l = new LinkedHashMap<>();
                    l.put("geoId", String.valueOf(p.geoId));
                    l.put("cityName", p.name);
                    l.put("latitude", p.lat);
                    l.put("longitude", p.lon);
                    l.put("countryCode", p.countryCode);
                    locs.add(l);
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("topicId", topic.id);
            item.put("name", topic.name);
            item.put("location", locs);
            items.add(item);
        }
        u.topics.put(serviceId, items);
        return items;
    }

    /** S25 GET api/user/{guid}/service/{serviceId}/topic. */
    synchronized List<Map<String, Object>> userTopics(String guid, String serviceId) {
        User u = user(guid);
        service(serviceId);
        return u.topics.getOrDefault(serviceId, new ArrayList<>());
    }

    // ---------------------------------------------------------------- SKUs

    /** app.example/files/app.subscriptions.json: {"sku": [...]} from the data file. */
    Map<String, Object> skuList() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sku", data.skus.sku);
        return m;
    }
}
