/*
 * Shows one of several animation frames over an osmdroid map, where each frame is a bitmap mosaic
 * of HTTP-fetched tiles for one model. loadTiles works out the visible tile range. A background
 * thread then builds or re-bounds one TiledLayer per model and queues one request per tile.
 * TileCallback reports each result to onTileLoaded or onTileFailed, which paint the tile into its
 * layer and count it. Once pendingCalls empties, the current frame is shown and a TilesLoadedEvent
 * is posted. prepareNextFrame, advanceFrame and setCurrentFrame move currentFrame among complete
 * layers, draw projects that layer's bitmap onto the map, and most of these steps hold the static
 * tileLock.
 */
package com.jaldavia.app.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.jaldavia.app.maps.events.TilesLoadedEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Renders animated tiles on the map.
 */
public class AnimatedOverlay extends Overlay {

    private OkHttpClient httpClient;
    /**
     * Calls still in flight, used as a set with each call as both key and value. Callbacks remove
     * their own call, and checkFrameComplete treats an empty map as the whole load being finished.
     */
    ConcurrentHashMap<Call, Call> pendingCalls = new ConcurrentHashMap<>(16);

    /**
     * Reused by draw on every pass so that no objects are allocated while drawing.
     */
    private Point scratchPoint = new Point();
    private Rect viewRect = new Rect();
    /**
     * Weak so the overlay does not keep a map alive. It starts empty, so refreshView and
     * onTileLoaded do nothing until loadTiles stores a map.
     */
    private WeakReference<MapView> mapViewRef = new WeakReference<>(null);

    /**
     * One layer per model, indexed the same way as the models list and the frame numbers.
     */
    private TiledLayer[] layers;

    /**
     * currentFrame is the layer that draw paints. pendingFrame is the frame picked by
     * prepareNextFrame, or -1 when none is picked.
     */
    private volatile int currentFrame = 0;
    private volatile int pendingFrame = 0;
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Static, so every overlay instance shares it. Reentrant, so a thread already holding it can
     * go through onTileLoaded into setCurrentFrame without blocking on itself.
     */
    static final Lock tileLock = new ReentrantLock();
    /**
     * Bound to the constructing thread's looper and carries delayed tile retries; loadTiles and
     * cancelPending drop everything queued on it.
     */
    Handler handler = new Handler();
    /**
     * Set once per loadTiles, when the last pending call finishes, so TilesLoadedEvent is posted
     * at most once per load.
     */
    private boolean allTilesLoaded;

    public AnimatedOverlay(Context ctx, OkHttpClient httpClient) {
        super(ctx);
        this.httpClient = httpClient;

        // The screen size is what TiledLayer.fitScale shrinks each layer bitmap to fit within.
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Builds a URL of the form prod/model/zoom/x/y.png under the tile base. The request is tagged
     * with this overlay. Its cache control accepts a cached response of any staleness, so a tile
     * already in the HTTP cache need not be fetched again.
     */
    private Request buildRequest(String prod, String model, int x, int y, int zoom) {
        String url = Uri
                .parse("https://tileserver.example/tiles")
                .buildUpon()
                .appendPath(prod)
                .appendPath(model)
                .appendPath(String.valueOf(zoom))
                .appendPath(String.valueOf(x))
                .appendPath(String.valueOf(y) + ".png")
                .build()
                .toString();

        Request.Builder builder = new Request.Builder();
        builder.tag(this);
        builder.url(url);
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        cacheControlBuilder.maxStale(Integer.MAX_VALUE, TimeUnit.DAYS);
        builder.cacheControl(cacheControlBuilder.build());

        return builder.build();
    }

    /**
     * Runs after every tile result. The first time pendingCalls is empty during a load, it shows
     * the current frame and posts the event. Otherwise it only requests a redraw when the given
     * layer has counted all its tiles.
     */
    private void checkFrameComplete(int layerIndex) {
        if (pendingCalls.isEmpty() && !allTilesLoaded) {
            allTilesLoaded = true;
            // all requests finished, show the current frame
            setCurrentFrame(currentFrame);
            EventBus.getDefault().post(new TilesLoadedEvent());
        } else if (layers[layerIndex].isComplete()) {
            Log.i("AnimatedOverlay", "Frame " + layerIndex + " is complete");
            refreshView();
        }
    }

    /**
     * Standard Web Mercator tile index for a point at a zoom. Example: lat 0, lon 0 at zoom 2
     * gives x = floor(180/360*4) = 2 and y = floor((1-log(1)/pi)/2*4) = 2.
     */
    private int[] latLonToTile(double lat, double lon, int zoom) {
        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps edge inputs inside the 0..2^zoom-1 grid. For example, lon 180 at zoom 2
        // gives 4, which becomes 3.
        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);

        return new int[]{xtile, ytile};
    }

    /**
     * Puts the call into pendingCalls before enqueueing it, so its callback can find and remove
     * it. attempt travels in the TileCallback to limit retries.
     */
    final void fetchTile(String prod, String model, int attempt, int layerIndex, int x, int y, int zoom) {
        Call call = httpClient.newCall(buildRequest(prod, model, x, y, zoom));
        pendingCalls.put(call, call);
        FirebasePerfOkHttpClient.enqueue(call, new TileCallback(this, layerIndex, x, y, attempt, prod, model, zoom));
    }

    /**
     * A failed tile is still counted through drawTile with no data, which leaves its cell
     * untouched, so the layer can still become complete.
     */
    final void onTileFailed(int layerIndex, int x, int y, int status, IOException e) {
        TiledLayer layer = layers[layerIndex];
        layer.drawTile(x, y, null);
        checkFrameComplete(layerIndex);
    }

    /**
     * Paints the tile, updates completion, then asks the map to redraw if it is still referenced.
     */
    final void onTileLoaded(int layerIndex, int x, int y, byte[] data) {
        TiledLayer layer = layers[layerIndex];
        layer.drawTile(x, y, data);
        checkFrameComplete(layerIndex);

        MapView map = mapViewRef.get();
        if (map == null) {
            return;
        }
        // postInvalidateOnAnimation exists only from API 16, so older devices fall back to plain
        // postInvalidate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            map.postInvalidate();
        } else {
            map.postInvalidateOnAnimation();
        }
    }

    private void refreshView() {
        MapView map = mapViewRef.get();
        if (map != null) {
            map.postInvalidate();
        }
    }

    /**
     * With no bounds every tile is wanted. Otherwise a tile counts only if both its north-west and
     * south-east corners lie inside bounds, so tiles that straddle the edge are left out.
     */
    private boolean isTileInBounds(BoundingBoxE6 bounds, int x, int y, int zoom) {
        if (bounds == null) {
            return true;
        }
        TileProjection projection = new TileProjection(256, x, y, zoom);
        BoundingBoxE6 tileBounds = projection.getBoundingBox();
        return bounds.contains(tileBounds.getLatNorthE6(), tileBounds.getLonWestE6())
                && bounds.contains(tileBounds.getLatSouthE6(), tileBounds.getLonEastE6());
    }


    /**
     * Drops queued retries, cancels every call on the client's dispatcher (not just this
     * overlay's), and empties pendingCalls. Callbacks for those calls then find nothing to remove
     * and report nothing.
     */
    public void cancelPending() {
        tileLock.lock();
        try {
            handler.removeCallbacksAndMessages(null);
            httpClient.dispatcher().cancelAll();
            pendingCalls.clear();
        } finally {
            tileLock.unlock();
        }
    }

    /**
     * Picks the following frame only when it does not wrap back to 0 and its layer is complete,
     * and returns whether one was picked. Example: with 3 layers and currentFrame 2, the next
     * index is 0, so pendingFrame stays -1 and the result is false.
     */
    public synchronized boolean prepareNextFrame() {
        tileLock.lock();
        try {
            if (layers == null) {
                return false;
            }
            pendingFrame = -1;
            int nextFrame = (currentFrame + 1) % layers.length;
            if (nextFrame > currentFrame && layers[nextFrame] != null && layers[nextFrame].isComplete()) {
                pendingFrame = nextFrame;
            }
            return pendingFrame > 0;
        } finally {
            tileLock.unlock();
        }
    }

    /**
     * Moves to pendingFrame if one is set, otherwise to the next index modulo the layer count, and
     * returns the frame now current.
     */
    public int advanceFrame() {
        tileLock.lock();
        try {
            if (layers == null) {
                return 0;
            }
            int frame;
            if (pendingFrame > 0) {
                frame = pendingFrame;
            } else {
                frame = (currentFrame + 1) % layers.length;
            }
            if (layers[frame].isComplete()) {
                currentFrame = frame;
                refreshView();
            } else {
                // An incomplete target restarts the loop at frame 0 instead of showing a partly
                // loaded frame. The redraw happens only if frame 0 itself is complete.
                currentFrame = 0;
                if (layers[0].isComplete()) {
                    refreshView();
                }
            }
            return currentFrame;
        } finally {
            tileLock.unlock();
        }
    }

    /**
     * Resets any previous load and computes the tile range that covers the map's visible box at
     * its current zoom. Layer setup and request queuing are handed to a new thread. That thread
     * waits on tileLock until this method releases it, so it starts after the reset is done.
     */
    public synchronized void loadTiles(final String prod, final MapView map, final List<String> models, final BoundingBoxE6 bounds) {

        // Relaxes StrictMode for the calling thread, so disk or network work on it is not
        // reported.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        tileLock.lock();
        allTilesLoaded = false;
        try {
            handler.removeCallbacksAndMessages(null);
            pendingFrame = -1;
            mapViewRef = new WeakReference<>(map);

            httpClient.dispatcher().cancelAll();
            pendingCalls.clear();

            // The north-west corner gives the smallest tile indices and the south-east corner the
            // largest, because tile y grows southward.
            BoundingBoxE6 bbox = map.getProjection().getBoundingBox();

            final int zoom = map.getZoomLevel();
            final int[] minTile = latLonToTile((double) bbox.getLatNorthE6() / (double) 1E6, (double) bbox.getLonWestE6() / (double) 1E6, zoom);
            final int[] maxTile = latLonToTile((double) bbox.getLatSouthE6() / (double) 1E6, (double) bbox.getLonEastE6() / (double) 1E6, zoom);
            minTile[0] = (int) Math.floor((double) minTile[0] / 1) * 1;
            minTile[1] = (int) Math.floor((double) minTile[1] / 1) * 1;
            maxTile[0] = (int) Math.ceil((double) maxTile[0] / 1) * 1;
            maxTile[1] = (int) Math.ceil((double) maxTile[1] / 1) * 1;
            // Pixel sizes at 256 px per tile, used only to reject an empty range. Example: tiles
            // 10..12 across give (12-10+1)*256 = 768.
            final int tilesX = (maxTile[0] - minTile[0] + 1) * 256;
            final int tilesY = (maxTile[1] - minTile[1] + 1) * 256;

            if (tilesX <= 0 || tilesY <= 0) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    tileLock.lock();
                    try {
                        // Layers are recreated when the model count changes. Otherwise each is
                        // re-bounded through withBounds, which carries its old image into the new
                        // range.
                        if (layers == null || layers.length != models.size()) {
                            layers = new TiledLayer[models.size()];
                            for (int i = 0; i < layers.length; i++) {
                                layers[i] = new TiledLayer(minTile[0], minTile[1],
                                        maxTile[0], maxTile[1], zoom);
                            }
                        } else {
                            for (int i = 0; i < layers.length; i++) {
                                layers[i] = layers[i].withBounds(minTile[0], minTile[1],
                                        maxTile[0], maxTile[1], zoom);
                            }
                        }
                        for (int i = 0; i < models.size(); i++) {
                            for (int y = minTile[1]; y <= maxTile[1]; y++) {
                                for (int x = minTile[0]; x <= maxTile[0]; x++) {
                                    // Tiles outside bounds are counted with no data, so the layer
                                    // can still reach isComplete without requesting them.
                                    if (!isTileInBounds(bounds, x, y, zoom)) {
                                        layers[i].drawTile(x, y, null);
                                        continue;
                                    }
                                    // Each in-bounds tile of each model gets its own request,
                                    // starting at attempt 0.
                                    fetchTile(prod, models.get(i), 0, i, x / 1, y / 1, zoom);
                                }
                            }
                        }
                    } finally {
                        tileLock.unlock();
                    }
                }
            }).start();
        } finally {
            tileLock.unlock();
        }
    }

    /**
     * Once layers is null, the frame methods and draw all return early.
     */
    public void release() {
        cancelPending();
        layers = null;
    }

    /**
     * Only frames below the layer count are accepted. An accepted frame triggers a redraw.
     */
    public void setCurrentFrame(int frame) {
        tileLock.lock();
        try {
            if (layers == null) {
                return;
            }
            if (frame < layers.length) {
                currentFrame = frame;
                refreshView();
            }
        } finally {
            tileLock.unlock();
        }
    }

    /**
     * Skips the shadow pass. The layer's corners are mapped to screen pixels and the canvas is
     * moved to the top-left corner. It is scaled by 2^(viewZoom-layerZoom) if the map zoom changed
     * since loading, then by the tile scale to stretch the reduced bitmap back to map size.
     * Example: layer zoom 5, view zoom 6 and 64 px tiles give 2*4 = 8.
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        if (layers == null || layers.length == 0 || currentFrame >= layers.length || layers[currentFrame] == null) {
            return;
        }

        TiledLayer layer = layers[currentFrame];
        Projection projection = mapView.getProjection();

        projection.toPixels(layer.northEast, scratchPoint);
        viewRect.top = scratchPoint.y;
        viewRect.right = scratchPoint.x;

        projection.toPixels(layer.southWest, scratchPoint);
        viewRect.bottom = scratchPoint.y;
        viewRect.left = scratchPoint.x;

        canvas.save();
        canvas.translate(viewRect.left, viewRect.top);
        int viewZoom = mapView.getZoomLevel(false);
        int layerZoom = layer.getZoom();
        if (viewZoom != layerZoom) {
            float scale = (float) Math.pow(2, viewZoom - layerZoom);
            canvas.scale(scale, scale);
        }
        canvas.scale(layer.getTileScale(), layer.getTileScale());
        canvas.drawBitmap(layer.getBitmap(), 0, 0, null);
        canvas.restore();
    }


    /**
     * Stops all loading and retries once the overlay leaves the map.
     */
    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
        cancelPending();
    }

    /**
     * One animation frame: a bitmap holding the tile grid x0..x1 by y0..y1 at a zoom, shrunk to
     * fit the screen, plus a count of tiles drawn or given up on.
     */
    class TiledLayer {

        private final BoundingBoxE6 bounds;
        private final GeoPoint northEast;
        private final GeoPoint southWest;
        private final int zoom;
        /**
         * Side length, in bitmap pixels, of the cell that one 256 px source tile occupies.
         */
        private int pixelsPerTile;
        private final int widthTiles, heightTiles;
        private Bitmap bitmap;
        /**
         * Counts drawTile calls, capped at the number of grid cells, and drives isComplete.
         */
        private int loadedTiles = 0;
        private Canvas canvas;
        private Rect destRect = new Rect();
        private Rect srcRect = new Rect();
        private Paint paint = new Paint();
        private BitmapFactory.Options decodeOptions;

        public TiledLayer(int x0, int y0, int x1, int y1, int zoom) {
            this(x0, y0, x1, y1, zoom, null, null);
        }


        /**
         * Starts at 128 px per tile and halves until the grid fits the screen. Example: 10 by 20
         * tiles on a 1080 by 1920 screen need 1280 px at 128, which is too wide, so 64 is used
         * (640 by 1280).
         */
        private int fitScale(int widthTiles, int heightTiles) {
            int scale = 128;
            while ((widthTiles * scale > screenWidth) || (heightTiles * scale > screenHeight)) {
                scale /= 2;
            }
            return scale;
        }

        /**
         * Decoder sample size that shrinks 256 px tiles to twice the cell size. Examples: 64 gives
         * 256/128 = 2 (128 px decoded), and 128 gives 1.
         */
        private int tileDivisor(int scale) {
            return 256 / (scale * 2);
        }

        /**
         * Reuses the bitmap and decode options passed in by withBounds. Otherwise it allocates a
         * bitmap of widthTiles*pixelsPerTile by heightTiles*pixelsPerTile, plus options that
         * decode mutable, without density scaling, and subsampled by tileDivisor.
         */
        private TiledLayer(int x0, int y0, int x1, int y1, int zoom,
                           Bitmap bitmap, BitmapFactory.Options options) {
            this.zoom = zoom;
            this.minTileX = x0;
            this.minTileY = y0;
            this.heightTiles = (y1 - y0) + 1;
            this.widthTiles = (x1 - x0) + 1;
            this.bounds = new BoundingBoxE6(
                    tileToLat(y0, zoom),
                    tileToLon(x1, zoom),
                    tileToLat(y1, zoom),
                    tileToLon(x0, zoom)
            );
            this.northEast = new GeoPoint(bounds.getLatNorthE6(), bounds.getLonEastE6());
            this.southWest = new GeoPoint(bounds.getLatSouthE6(), bounds.getLonWestE6());
            this.pixelsPerTile = fitScale(widthTiles, heightTiles);
            if (bitmap == null) {
                this.bitmap = Bitmap.createBitmap(widthTiles * pixelsPerTile, heightTiles * pixelsPerTile, Bitmap.Config.ARGB_8888);
            } else {
                this.bitmap = bitmap;
            }
            canvas = new Canvas(this.bitmap);
            if (options == null) {
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inScaled = false;
                decodeOptions.inSampleSize = tileDivisor(pixelsPerTile);
                decodeOptions.inMutable = true;
                decodeOptions.inTempStorage = new byte[1024 * 16];
            } else {
                this.decodeOptions = options;
            }
            // SRC mode replaces a cell's pixels, alpha included, instead of blending over what was
            // there.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }


        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Converts bitmap pixels back to 256 px tile pixels, e.g. 4 when pixelsPerTile is 64.
         */
        public float getTileScale() {
            return 256 / pixelsPerTile;
        }

        public int getZoom() {
            return zoom;
        }

        public boolean isComplete() {
            return loadedTiles == widthTiles * heightTiles;
        }

        /**
         * Builds a layer for a new tile range with loadedTiles back at 0. If the grid size is
         * unchanged, it snapshots the old image, erases the bitmap and reuses it with the same
         * options. Otherwise a fresh layer is made and the old bitmap is drawn from directly.
         * Either way, the old image is redrawn scaled by 2^deltaZoom and shifted, so known areas
         * stay visible while new tiles arrive.
         */
        public TiledLayer withBounds(int x0, int y0, int x1, int y1, int zoom) {
            TiledLayer result;
            Bitmap oldBitmap = null;
            int newWidthTiles = (x1 - x0) + 1;
            int newHeightTiles = (y1 - y0) + 1;
            if (newWidthTiles == widthTiles && newHeightTiles == heightTiles) {
                try {
                    // A copy is needed because the shared bitmap is erased before the new layer
                    // uses it. If memory runs out, the copy is skipped and the new layer starts
                    // blank.
                    oldBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                } catch (OutOfMemoryError e) {
                }
                bitmap.eraseColor(Color.TRANSPARENT);
                result = new TiledLayer(x0, y0, x1, y1, zoom, bitmap, decodeOptions);
            } else {
                result = new TiledLayer(x0, y0, x1, y1, zoom);
                oldBitmap = bitmap;
            }
            if (oldBitmap != null) {
                // Offsets are in new-bitmap pixels: the new origin tile minus the old origin
                // scaled to the new zoom. Example: same zoom, scale 64, old minTileX 10, new x0 11
                // gives offsetX = 704 - 640 = 64, so the old image shifts 64 px left.
                int newScale = fitScale(newWidthTiles, newHeightTiles);
                int deltaZoom = zoom - this.zoom;
                double diffX = this.minTileX * pixelsPerTile *
                        Math.pow(2, deltaZoom);
                double diffY = this.minTileY * pixelsPerTile *
                        Math.pow(2, deltaZoom);
                int offsetX = x0 * newScale - (int) diffX;
                int offsetY = newScale * y0 - (int) diffY;
                Canvas canv2 = new Canvas(result.getBitmap());
                float scale = 1;
                if (deltaZoom != 0) {
                    scale = (float) Math.pow(2, deltaZoom);
                }
                canv2.scale(scale, scale);
                canv2.translate(-offsetX / scale, -offsetY / scale);
                canv2.drawBitmap(oldBitmap, 0, 0, null);
            }
            return result;
        }

        /**
         * Grid origin, which drawTile subtracts to turn tile indices into cell indices.
         */
        private final int minTileX, minTileY;

        /**
         * Decodes the bytes and draws them into the tile's cell. It bumps loadedTiles for null,
         * empty or undecodable data too, so failures still let the layer complete.
         */
        public synchronized void drawTile(int xt, int yt, byte[] data) {
            xt = xt - (minTileX / 1);
            yt = yt - (minTileY / 1);

            if (data != null && data.length > 0) {
                Bitmap tileBmp = null;
                try {
                    // decodeOptions may carry the previously decoded tile as inBitmap, so the
                    // decoder can reuse its memory.
                    tileBmp = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                } catch (IllegalArgumentException e) {
                    // can happen on Android < 4.4 when submitting a bitmap to decode
                    decodeOptions.inBitmap = null;
                    tileBmp = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                } catch (OutOfMemoryError e) {
                    Log.e("AnimatedOverlay", "Error decoding tile due to out of memory error");
                }
                if (tileBmp == null) {
                    Log.e("AnimatedOverlay", "Error decoding tile");
                } else {
                    // Reuse is only set up when there is no subsampling or on KitKat and later,
                    // where a reused bitmap may be decoded with a sample size.
                    if (decodeOptions.inSampleSize == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        decodeOptions.inBitmap = tileBmp;
                    }
                    // The destination is one cell-sized square at the origin, and the canvas is
                    // translated to the cell. srcRect keeps its zero left and top and spans the
                    // decoded tile's width in both directions.
                    destRect.left = 0;
                    destRect.right = 0;
                    destRect.right = pixelsPerTile * 1;
                    destRect.bottom = pixelsPerTile * 1;
                    srcRect.right = tileBmp.getWidth();
                    srcRect.bottom = tileBmp.getWidth();

                    canvas.save();
                    canvas.translate(xt * pixelsPerTile * 1, yt * pixelsPerTile * 1);
                    canvas.drawBitmap(tileBmp, srcRect, destRect, paint);
                    canvas.restore();
                }

            }

            // The cap matters because a tile can be counted twice: once when its request fails and
            // again when a retry succeeds.
            loadedTiles = Math.min(loadedTiles + 1, widthTiles * heightTiles);
        }

        /**
         * Longitude of the west edge of tile column x, e.g. x 2 at zoom 2 gives 2/4*360-180 = 0.
         */
        double tileToLon(int x, int z) {
            return (double) x / Math.pow(2.0, z) * 360.0 - 180.0;
        }

        /**
         * Latitude of the north edge of tile row y by inverse Mercator. y 0 gives about 85.05, and
         * y = 2^(z-1) gives 0.
         */
        double tileToLat(int y, int z) {
            double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
            return Math.toDegrees(Math.atan(Math.sinh(n)));
        }
    }

    public static class AnimationEvent {
    }
}
