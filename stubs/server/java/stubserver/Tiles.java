// Stand-in for the app's servers: map frames (maps/{name}) and generated PNG map tiles, radar tiles and HD radar images, drawn from maps.json and the places' rain series.
package stubserver;

import stubserver.Data.Area;
import stubserver.Data.MapDef;
import stubserver.Data.Place;
import stubserver.StubServer.HttpError;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Tiles {

    static final int SIZE = 256;

    private final Data data;

    Tiles(Data data) {
        this.data = data;
    }

    private MapDef map(String name) {
        for (MapDef m : data.maps.maps) {
            if (m.name.equals(name)) return m;
        }
        throw new HttpError(404, "unknown map " + name);
    }

    private int[] frameRange(MapDef m) {
        return "forecast".equals(m.kind) ? new int[]{0, Weather.FUTURE_FRAMES} : new int[]{-Weather.PAST_FRAMES, 0};
    }

    /** S3 maps/{name}: the frames of the map (every 5 minutes) with zoom limits and bounds. */
    Map<String, Object> frames(String name) {
        MapDef def = map(name);
        long now = Weather.slot(Data.now());
        int[] range = frameRange(def);
        List<Map<String, Object>> layers = new ArrayList<>();
        for (int k = range[0]; k <= range[1]; k++) {
            long t = now + k * Weather.FRAME;
            Map<String, Object> l = new LinkedHashMap<>();
            // The forecast map's frames are named as the rain forecast's (S8), which they show.
            l.put("layerName", Weather.layerName("forecast".equals(def.kind) ? "splash" : def.name, t));
            l.put("unixTimestamp", t / 1000);
            layers.add(l);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("maxZoom", def.maxZoom);
        meta.put("minZoom", def.minZoom);
        meta.put("bounds", def.bounds);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timeStamps", layers);
        m.put("metadata", meta);
        return m;
    }

    // ---------------------------------------------------------------- fields

    /** Frame index (0 = now) of a layer name ending in _yyyyMMddHHmm (UTC). */
    private static int frameOf(String layerName) {
        int us = layerName.lastIndexOf('_');
        String stamp = us < 0 ? "" : layerName.substring(us + 1);
        if (!stamp.matches("\\d{12}")) throw new HttpError(404, "unknown layer " + layerName);
        try {
            long t = Data.utc("yyyyMMddHHmm").parse(stamp).getTime();
            return (int) Math.round((t - Weather.slot(Data.now())) / (double) Weather.FRAME);
        } catch (ParseException e) {
            throw new HttpError(404, "unknown layer " + layerName);
        }
    }

    /** Rain (mm/h) at a point in frame k: each place's rain spread as a gaussian cell around it. */
    private double rain(double lat, double lon, int k) {
        double r = data.maps.rainRadiusKm;
        double sum = 0;
        for (Place p : data.places.places) {
            float mm = Weather.rainAt(p, k);
            if (mm <= 0) continue;
            double d = flatKm(lat, lon, p.lat, p.lon);
            sum += mm * Math.exp(-(d * d) / (r * r));
        }
        return sum;
    }

    /** Cloud cover 0..1 at a point: the places' cloudiness today (100 - sunshine %), spread widely. */
    private double cloud(double lat, double lon) {
        double r = data.maps.rainRadiusKm * 3;
        double sum = 0;
        for (Place p : data.places.places) {
            if (p.days.isEmpty()) continue;
            double d = flatKm(lat, lon, p.lat, p.lon);
            sum += (100 - p.days.get(0).sun) / 100.0 * Math.exp(-(d * d) / (r * r));
        }
        return Math.min(1, sum);
    }

    private static double flatKm(double lat1, double lon1, double lat2, double lon2) {
        double x = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * 111.32;
        double y = (lat2 - lat1) * 110.57;
        return Math.sqrt(x * x + y * y);
    }

    /** ARGB of a rain intensity: transparent when dry, light blue to red as it gets heavier. */
    static int rainColor(double mm) {
        if (mm < Weather.WET) return 0;
        if (mm < 0.5) return 0xA0A0C8FF;
        if (mm < 1) return 0xBE5A96FF;
        if (mm < 3) return 0xD21E50E6;
        if (mm < 10) return 0xDCFAC800;
        return 0xE6E61E1E;
    }

    private static int cloudColor(double c) {
        int a = (int) Math.round(c * 170);
        return a < 8 ? 0 : (a << 24) | 0xE6E6E6;
    }

    private interface Projection {
        /** {lat, lon} of the centre of pixel (px, py). */
        double[] at(int px, int py);
    }

    private static Projection tile(int z, int x, int y) {
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
            throw new HttpError(404, "no tile " + z + "/" + x + "/" + y);
        }
        double n = 1 << z;
        return (px, py) -> new double[]{
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / SIZE) / n)))),
                (x + (px + 0.5) / SIZE) / n * 360 - 180};
    }

    private BufferedImage overlay(String show, int k, Projection proj, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        boolean rain = show.contains("rain");
        boolean cloud = show.contains("cloud");
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                double[] ll = proj.at(px, py);
                int c = rain ? rainColor(rain(ll[0], ll[1], k)) : 0;
                if (c == 0 && cloud) c = cloudColor(cloud(ll[0], ll[1]));
                img.setRGB(px, py, c);
            }
        }
        return img;
    }

    /** S27 tiles/{prod}/{layerName}/{z}/{x}/{y}.png: radar ("splash" or a map of maps.json) for the layer's frame. */
    byte[] overlayTile(String prod, String layerName, int z, int x, int y) {
        String show = prod.equals("splash") ? "rain" : map(prod).show;
        return png(overlay(show, frameOf(layerName), tile(z, x, y), SIZE, SIZE));
    }

    /** hd/{layerName}.png: the rain of the layer's frame over the HD area as one image (rows linear in Mercator y). */
    byte[] hdImage(String layerName) {
        Area a = data.maps.hdArea;
        double top = mercY(a.maxLat), bottom = mercY(a.minLat);
        Projection proj = (px, py) -> new double[]{
                invMercY(top + (bottom - top) * (py + 0.5) / a.height),
                a.minLon + (a.maxLon - a.minLon) * (px + 0.5) / a.width};
        return png(overlay("rain", frameOf(layerName), proj, a.width, a.height));
    }

    private static double mercY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double invMercY(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }

    /** S26 v1/maps/{mapName}/{variant}/{z}/{x}/{y}.png: base map, land or water by the sea polygon of maps.json. */
    byte[] baseTile(String mapName, int z, int x, int y) {
        if (!data.maps.baseMaps.contains(mapName)) throw new HttpError(404, "unknown base map " + mapName);
        Projection proj = tile(z, x, y);
        int land = Integer.parseInt(data.maps.landColor.substring(1), 16);
        int water = Integer.parseInt(data.maps.waterColor.substring(1), 16);
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                double[] ll = proj.at(px, py);
                img.setRGB(px, py, inWater(ll[0], ll[1]) ? water : land);
            }
        }
        return png(img);
    }

    /** Even-odd point-in-polygon test against the sea polygon ([lon, lat] points). */
    private boolean inWater(double lat, double lon) {
        List<double[]> poly = data.maps.water;
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double[] a = poly.get(i), b = poly.get(j);
            if ((a[1] > lat) != (b[1] > lat) && lon < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) {
                in = !in;
            }
        }
        return in;
    }

    /** news/thumb/{author}.png: the meteorologist's thumbnail, a plain square in the colour of meteo.json. */
    byte[] thumb(String name) {
        Data.Meteorologist m = data.meteo.meteorologist;
        if (!(Data.fold(m.author).replace(' ', '-')).equals(name.replaceAll("\\.png$", ""))) {
            throw new HttpError(404, "unknown author " + name);
        }
        int c = Integer.parseInt(m.color.substring(1), 16);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c);
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
