// Stand-in for the app's servers: the data files of the stub server (stubs/server/data/*.json) as Java objects, plus shared time and number helpers.
package stubserver;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Everything read from the data directory, read once at start. */
class Data {

    final TimeZone zone;
    final PlacesFile places;
    final RegionsFile regions;
    final LightningFile lightning;
    final MapsFile maps;
    final MeteoFile meteo;
    final AlertsFile alerts;
    final SkuFile skus;

    private Data(Path dir, TimeZone zone) throws IOException {
        this.zone = zone;
        places = read(dir, "places.json", PlacesFile.class);
        regions = read(dir, "regions.json", RegionsFile.class);
        lightning = read(dir, "lightning.json", LightningFile.class);
        maps = read(dir, "maps.json", MapsFile.class);
        meteo = read(dir, "meteo.json", MeteoFile.class);
        alerts = read(dir, "alerts.json", AlertsFile.class);
        skus = read(dir, "app.subscriptions.json", SkuFile.class);
    }

    static Data load(Path dir, TimeZone zone) throws IOException {
        return new Data(dir, zone);
    }

    private static <T> T read(Path dir, String name, Class<T> type) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.isRegularFile(file)) {
            throw new IOException("stub server data file not found: " + file.toAbsolutePath()
                    + " (set -Dstubserver.data=<dir>)");
        }
        try {
            T t = StubServer.GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), type);
            if (t == null) throw new IOException("empty data file " + file);
            return t;
        } catch (JsonSyntaxException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- files

    static class PlacesFile {
        List<Place> places = new ArrayList<>();
    }

    /** One place with its forecast, rain series and warnings. */
    static class Place {
        int geoId;
        String name;
        /** Other names it is found under (exonyms); they never replace the name in answers. */
        List<String> aliases = new ArrayList<>();
        String countryCode;
        String regionIdentifier;
        String warningId;
        double lat;
        double lon;
        int population;
        String language;
        /** 1 city, 2 town, 3 village, 4 ski area (ski areas are answered under "skiPlaces"). */
        int type;
        boolean ski;
        /** Air pressure (hPa) and visibility (m) of the observation. */
        float pressure;
        int visibility;
        /** Day 0 is today, day 1 tomorrow, and so on. */
        List<Day> days = new ArrayList<>();
        /** Rain intensity in mm/h, every 5 minutes from 60 minutes ago (index 0) to 120 minutes ahead (index 36); index 12 is now. */
        List<Float> rain = new ArrayList<>();
        /** Weather warnings (MeteoWarning.Elements), keys as the app reads them. */
        List<Map<String, String>> warnings = new ArrayList<>();
    }

    static class Day {
        /** Weather code (WXCO), names the drawables weather_CODE and weather_white_CODE. */
        String code;
        float tmax;
        float tmin;
        /** Rain in mm over the day and its probability in %. */
        float rain;
        int rainProb;
        /** Sunshine in % of the possible and in minutes. */
        int sun;
        int sunMinutes;
        /** Wind direction (N, NNO, NO, ONO, O, ... as the app's labels) and force in Beaufort. */
        String wind;
        int bft;
        int humidity;
    }

    static class RegionsFile {
        List<Region> countries = new ArrayList<>();
        List<Region> continents = new ArrayList<>();
    }

    /** A country or continent: its kvs keys and the map position and zoom to show it. */
    static class Region {
        String code;
        String name;
        List<String> keys = new ArrayList<>();
        double lat;
        double lon;
        float zoom;
        /** A country's continent (its code). */
        String continent;
    }

    static class LightningFile {
        /** The strikes repeat every cycleSeconds; a strike happens at each time t with t mod cycle == offset. */
        int cycleSeconds;
        /** A request without a timestamp gets the strikes of the last windowSeconds. */
        int windowSeconds;
        /** Distance (km) within which a strike makes a place's lightning warning red, and orange. */
        float redKm;
        float orangeKm;
        List<Strike> strikes = new ArrayList<>();
    }

    static class Strike {
        double lat;
        double lon;
        int offset;
    }

    static class MapsFile {
        List<MapDef> maps = new ArrayList<>();
        /** Half-width (km) of the gaussian rain cell drawn around each place. */
        double rainRadiusKm;
        /** Area of the HD rain images and the zoom limits of the rain forecast (Splash.metadata.customArea). */
        Area hdArea;
        DefaultZoom defaultZoom;
        List<ZoomArea> customZoom = new ArrayList<>();
        /** Sea, as one polygon of [lon, lat] points; everything else is land. */
        List<double[]> water = new ArrayList<>();
        List<String> baseMaps = new ArrayList<>();
        String landColor;
        String waterColor;
    }

    static class MapDef {
        String name;
        /** "obs": the last hour up to now; "forecast": now to two hours ahead. */
        String kind;
        /** What the tiles show: "rain", "cloud" or "rain+cloud". */
        String show;
        int minZoom;
        int maxZoom;
        Bounds bounds;
    }

    static class Bounds {
        double N;
        double E;
        double S;
        double W;
    }

    static class Area {
        double minLat;
        double maxLat;
        double minLon;
        double maxLon;
        int width;
        int height;
    }

    static class DefaultZoom {
        int minZoom;
        int maxZoom;
    }

    static class ZoomArea {
        String name;
        int minZoom;
        int maxZoom;
        int minLon;
        int maxLon;
        int minLat;
        int maxLat;
    }

    static class MeteoFile {
        Meteorologist meteorologist;
        /** Warning texts per language; "en" is used for a language not listed. */
        Map<String, Map<String, String>> texts;
    }

    static class Meteorologist {
        String author;
        String color;
        String title;
        String text;
    }

    static class AlertsFile {
        List<Service> services = new ArrayList<>();
        /** Zoom of the quadkey given to saved locations. */
        int quadKeyZoom;
    }

    static class Service {
        String serviceName;
        String serviceId;
        List<TopicDef> topics = new ArrayList<>();
    }

    static class TopicDef {
        String id;
        String name;
        int status;
        int Strategy;
    }

    static class SkuFile {
        List<String> sku = new ArrayList<>();
    }

    // ---------------------------------------------------------------- helpers

    SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f;
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    String local(String pattern, long millis) {
        return format(pattern).format(new Date(millis));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Lower case, accents removed, apostrophes and hyphens made spaces: "'s-Hertogenbosch" gives "s hertogenbosch". */
    static String fold(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[-'’]", " ").replaceAll("\\s+", " ").trim();
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
