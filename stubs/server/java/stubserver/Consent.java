// Stand-in for the consent SDK's servers (config/vendors/geo/dau.consent-platform.example, logs.example, telemetry.example, assets.example): licence refusal (every app id), vendor list, translations, geolocation, log uploads held in memory, header logo.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import stubserver.StubServer.Answer;
import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK decodes with kotlinx.serialization: the answers carry exactly the keys its model classes
 * declare (the vendor list's inner maps are decoded without ignoreUnknownKeys), and every key the
 * models require (Geolocation.country/region, LogResponse.SequenceNumber/ShardId).
 */
class Consent {

    /** Stream names as the SDK's LogApi posts them, each to its own host(s). */
    static final String DAU_STREAM = "tcf-mobile-daily-active-users-prod";
    static final String AUDIT_STREAM = "tcf-mobile-audit-logs-stream-prod";

    /** The four lists of vendor-list.json that are translated with name, description, descriptionLegal. */
    private static final String[] TEXT_SECTIONS = {"purposes", "specialPurposes", "features", "specialFeatures"};
    private static final String[] VERSION_FIELDS = {"gvlSpecificationVersion", "vendorListVersion", "tcfPolicyVersion", "lastUpdated"};

    /** Keeps the nulls of posted log records in the listing, so a test sees them as the SDK sent them. */
    private static final Gson WITH_NULLS = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final JsonObject configFile;
    private final JsonObject vendorList;
    private final JsonObject translations;

    /** Posted log records per stream name, in order; each with its sequence number, host and time. */
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private long nextSequence = 1;

    Consent(Path dir) throws IOException {
        configFile = read(dir, "consent-configuration.json");
        vendorList = read(dir, "vendor-list.json");
        vendorList.remove("_about");
        translations = read(dir, "purposes-translations.json");
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.isRegularFile(file)) {
            throw new IOException("stub server data file not found: " + file.toAbsolutePath()
                    + " (set -Dstubserver.data=<dir>)");
        }
        try {
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IOException("data file " + file + " is not a JSON object");
            return e.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- configuration

    /**
     * gdpr/{appId}/gdpr-mobile-selmemex.json: the SDK's licence check. Like a licence server that knows
     * no licence for this app, it refuses every app id with 403, which the SDK reads as "provide a valid
     * appId": it goes on with its fallback configuration only within seven days of its last good answer.
     */
    JsonObject configuration(String appId) {
        throw new HttpError(403, "no licence for app id " + appId);
    }

    /** assets.example/{name}.png: the header logo, a plain rectangle in logoColor. */
    byte[] logo(String name) {
        if (!name.endsWith(".png")) throw new HttpError(404, "not a .png: " + name);
        int c = Integer.parseInt(configFile.get("logoColor").getAsString().substring(1), 16);
        BufferedImage img = new BufferedImage(240, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- vendor list and translations

    JsonObject vendorList() {
        return vendorList;
    }

    /**
     * purposes-{lang}.json: the vendor list's texts in that language, keyed by id as in the vendor list.
     * English comes from the vendor list; other languages from purposes-translations.json (404 if absent).
     * Stacks carry their purposes and specialFeatures from the vendor list.
     */
    JsonObject purposes(String segment) {
        if (!segment.startsWith("purposes-") || !segment.endsWith(".json")) throw new HttpError(404, "no such file " + segment);
        String lang = segment.substring("purposes-".length(), segment.length() - ".json".length()).toLowerCase(Locale.ROOT);
        JsonObject texts;
        if (lang.equals("en")) {
            texts = vendorList;
        } else {
            JsonObject langs = translations.getAsJsonObject("languages");
            if (!langs.has(lang)) throw new HttpError(404, "no translation for language " + lang);
            texts = langs.getAsJsonObject(lang);
        }
        JsonObject out = new JsonObject();
        for (String f : VERSION_FIELDS) if (vendorList.has(f)) out.add(f, vendorList.get(f));
        for (String section : TEXT_SECTIONS) {
            JsonObject items = new JsonObject();
            JsonObject source = texts.has(section) ? texts.getAsJsonObject(section) : new JsonObject();
            for (Map.Entry<String, JsonElement> e : vendorList.getAsJsonObject(section).entrySet()) {
                if (!source.has(e.getKey())) continue;
                JsonObject t = source.getAsJsonObject(e.getKey());
                JsonObject item = new JsonObject();
                item.add("id", e.getValue().getAsJsonObject().get("id"));
                for (String k : new String[]{"name", "description", "descriptionLegal"}) if (t.has(k)) item.add(k, t.get(k));
                items.add(e.getKey(), item);
            }
            out.add(section, items);
        }
        JsonObject stacks = new JsonObject();
        JsonObject source = texts.has("stacks") ? texts.getAsJsonObject("stacks") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : vendorList.getAsJsonObject("stacks").entrySet()) {
            if (!source.has(e.getKey())) continue;
            JsonObject s = e.getValue().getAsJsonObject();
            JsonObject t = source.getAsJsonObject(e.getKey());
            JsonObject item = new JsonObject();
            for (String k : new String[]{"id", "purposes", "specialFeatures"}) if (s.has(k)) item.add(k, s.get(k));
            for (String k : new String[]{"name", "description"}) if (t.has(k)) item.add(k, t.get(k));
            stacks.add(e.getKey(), item);
        }
        out.add("stacks", stacks);
        return out;
    }

    // ---------------------------------------------------------------- geolocation

    /**
     * {country, region} of the caller: the query parameters country and region if given (the SDK sends none),
     * else the system property stubserver.geo ("CC" or "CC-REGION", read per request), else the data file.
     */
    Map<String, Object> geolocation(Req r) {
        JsonObject def = configFile.getAsJsonObject("geolocation");
        String country = def.get("country").getAsString();
        String region = def.get("region").getAsString();
        String prop = System.getProperty("stubserver.geo");
        if (prop != null && !prop.trim().isEmpty()) {
            String[] cr = prop.trim().split("-", 2);
            country = cr[0];
            region = cr.length > 1 ? cr[1] : "";
        }
        if (r.query.containsKey("country")) region = ""; // a country given alone has no region
        country = r.opt("country", country);
        region = r.opt("region", region);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("country", country.toUpperCase(Locale.ROOT));
        m.put("region", region.toUpperCase(Locale.ROOT));
        return m;
    }

    // ---------------------------------------------------------------- log uploads

    /**
     * kinesis/streams/{stream}/records: stores {PartitionKey, Data} and answers Kinesis' PutRecord fields,
     * which the SDK's LogResponse requires.
     */
    synchronized Map<String, Object> putRecord(String host, String stream, Req r) {
        JsonElement e = r.json();
        if (!e.isJsonObject()) throw new HttpError(400, "body must be a JSON object");
        JsonObject body = e.getAsJsonObject();
        JsonElement key = body.get("PartitionKey");
        if (key == null || !key.isJsonPrimitive() || key.getAsString().isEmpty()) throw new HttpError(400, "missing PartitionKey");
        JsonElement data = body.get("Data");
        if (data == null || !data.isJsonObject()) throw new HttpError(400, "missing Data object");
        String seq = String.format("%020d", nextSequence++);
        String shard = "shardId-000000000000";
        JsonObject rec = new JsonObject();
        rec.addProperty("SequenceNumber", seq);
        rec.addProperty("ShardId", shard);
        rec.addProperty("host", host);
        rec.add("received", new JsonPrimitive(System.currentTimeMillis()));
        rec.add("record", body);
        records.computeIfAbsent(stream, k -> new ArrayList<>()).add(rec);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("SequenceNumber", seq);
        m.put("ShardId", shard);
        return m;
    }

    /** GET on the same URL (for tests): {records:[{SequenceNumber, ShardId, host, received, record}]}, oldest first. */
    synchronized Answer listRecords(String stream) {
        JsonArray list = new JsonArray();
        for (JsonObject rec : records.getOrDefault(stream, new ArrayList<>())) list.add(rec);
        JsonObject out = new JsonObject();
        out.add("records", list);
        return new Answer(200, "application/json; charset=utf-8", WITH_NULLS.toJson(out).getBytes(StandardCharsets.UTF_8));
    }
}
