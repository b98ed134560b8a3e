/*
 * Computes the latitude/longitude box that one square map tile covers at a zoom level, using
 * spherical Mercator. getBoundingBox takes the tile's corner pixels at the zoomed scale and
 * divides them by 2^zoom into a single world tileSize pixels wide. It then converts each corner
 * through the inverse projection.
 */
package com.jaldavia.app.maps;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class TileProjection {
    public static class DoublePoint {
        double pixelX;
        double pixelY;

        public DoublePoint(double x, double y) {
            this.pixelX = x;
            this.pixelY = y;
        }
    }

    private int zoom;
    private int tileSize;
    private int tileX;
    private int tileY;
    private DoublePoint origin;
    private double lonScale;
    private double radScale;

    public TileProjection(int tileSize, int tileX, int tileY, int zoom) {
        this.tileSize = tileSize;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;

        // The origin is the centre of that world. lonScale is pixels per degree of longitude, and
        // radScale is pixels per radian of Mercator y.
        origin = new DoublePoint(tileSize / 2, tileSize / 2);
        lonScale = tileSize / 360.0;
        radScale = tileSize / (Math.PI * 2);
    }

    private DoublePoint scalePoint(DoublePoint point) {
        double scale = (double) (1 << zoom);
        return new DoublePoint(
                point.pixelX / scale,
                point.pixelY / scale
        );
    }

    // Inverse spherical Mercator: world pixel position to latitude/longitude.
    private GeoPoint toGeoPoint(DoublePoint point) {
        double longitude = (point.pixelX - origin.pixelX) / lonScale;
        double latitude = Math.toDegrees(Math.atan(Math.exp((point.pixelY - origin.pixelY) / -radScale)) * 2 - Math.PI / 2L);
        return new GeoPoint(latitude, longitude);
    }

    public BoundingBoxE6 getBoundingBox() {
        // Pixel y grows southward, so the south-west corner uses row tileY+1. Example with
        // tileSize 256, zoom 1 and tile (1,0): south-west (256,256) scales to (128,128), which
        // gives 0°,0°. North-east (512,0) scales to (256,0), which gives longitude 180° and
        // latitude about 85.05°.
        GeoPoint southWest = toGeoPoint(scalePoint(new DoublePoint(
                tileX * tileSize,
                (tileY + 1) * tileSize
        )));

        GeoPoint northEast = toGeoPoint(scalePoint(new DoublePoint(
                (tileX + 1) * tileSize,
                tileY * tileSize
        )));

        return new BoundingBoxE6(
                northEast.getLatitudeE6(),
                northEast.getLongitudeE6(),
                southWest.getLatitudeE6(),
                southWest.getLongitudeE6()
        );
    }
}
