package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.jaldavia.app.volley.UrlRewriteInterceptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tile downloader backed by a shared OkHttp client with an on-disk cache.
 *
 */
public class OkHttpMapTileDownloader extends MapTileDownloader {

    /**
     * One client shared by every instance and tile loader. It stays null until initSharedClient runs, so
     * that must be called before detach() or any download.
     */
    private static OkHttpClient sharedClient = null;

    /**
     * Cache mode. Only the two-argument constructor sets it, and that constructor passes no
     * network check, so networkAvailabilityCheck is null there.
     */
    private boolean fromCache = false;
    private volatile boolean skipDecoding = false;

    /**
     * Constructor to create instance with ITileSource
     * @param pTileSource
     */
    public OkHttpMapTileDownloader(final ITileSource pTileSource) {
        this(pTileSource, null, null);
    }
    /**
     * Simple constructor to create instance with ITileSource that reads tiles from the HTTP cache
     * @param pTileSource
     */
    public OkHttpMapTileDownloader(final ITileSource pTileSource,boolean fromCache) {
        this(pTileSource, null, null);
        this.fromCache = fromCache;
    }

    private final INetworkAvailablityCheck networkAvailabilityCheck;

    public OkHttpMapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache, final INetworkAvailablityCheck pNetworkAvailablityCheck) {
        this(pTileSource, pFilesystemCache, pNetworkAvailablityCheck, 2, 40);
    }

    /**
     * Replaces the shared client. Calling it again first winds down the old client and closes its
     * cache before a new one is built.
     */
    public static void initSharedClient(Context context) throws IOException {
        if(sharedClient!=null){
            sharedClient.dispatcher().cancelAll();
            sharedClient.cache().close();
        }
        final OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        okHttpClient.readTimeout(2, TimeUnit.SECONDS);
        okHttpClient.connectTimeout(1, TimeUnit.SECONDS);
        okHttpClient.addInterceptor(new UrlRewriteInterceptor());
        // The HTTP cache lives in a "tiles" folder under the app cache directory, capped at
        // 25*1024*1024 = 26,214,400 bytes.
        okHttpClient.cache(new Cache(new File(context.getCacheDir(), "tiles"),
            25*1024*1024));
        sharedClient = okHttpClient.build();
    }

    public OkHttpMapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache, final INetworkAvailablityCheck pNetworkAvailablityCheck, final int aThreadPoolSize, final int aPendingQueueSize) {
        super(pTileSource, pFilesystemCache, pNetworkAvailablityCheck, aThreadPoolSize, aPendingQueueSize);
        networkAvailabilityCheck = pNetworkAvailablityCheck;
    }

    @Override
    public void detach() {
        super.detach();
        sharedClient.dispatcher().cancelAll();
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public void loadMapTileAsync(MapTileRequestState pState) {
        super.loadMapTileAsync(pState);
    }

    public static final DummyDrawable DUMMY_TILE = new DummyDrawable();

    protected Drawable decodeTile(byte[] data) throws BitmapTileSourceBase.LowMemoryException {
        return ((OnlineTileSourceBase)getTileSource()).getDrawable(new ByteArrayInputStream(data));
    }

    /**
     * Loads tiles through the shared HTTP client.
     *
     */
    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(MapTileRequestState aState) throws CantContinueException {

            // Tile loads run on worker threads, so they are lowered to background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            final OnlineTileSourceBase tileSource = (OnlineTileSourceBase) OkHttpMapTileDownloader.this.getTileSource();
            if (tileSource == null) {
                return null;
            }

            final MapTile tile = aState.getMapTile();

            try {

                // skip when no network is available, unless reading from the cache
                if (!OkHttpMapTileDownloader.this.fromCache && OkHttpMapTileDownloader.this.networkAvailabilityCheck!=null && !OkHttpMapTileDownloader.this.networkAvailabilityCheck.getNetworkAvailable()) {
                    return null;
                }

                final String tileURLString = tileSource.getTileURLString(tile);

                if (TextUtils.isEmpty(tileURLString)) {
                    return null;
                }

                Request.Builder builder = new Request.Builder();
                    builder.url(tileURLString);
                    builder.tag(OkHttpMapTileDownloader.this);
                // Cache mode sends the fixed CacheControl.FORCE_CACHE policy. Network mode builds its own
                // policy with an Integer.MAX_VALUE day bound.
                if(OkHttpMapTileDownloader.this.fromCache)
                    builder.cacheControl(CacheControl.FORCE_CACHE);
                else {
                    CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                    cacheControlBuilder.maxStale(Integer.MAX_VALUE, TimeUnit.DAYS);
                    builder.cacheControl(cacheControlBuilder.build());
                }
                TimingLogger timings=new TimingLogger("OkHttpMapTileDownloader","Request");

                Response response = FirebasePerfOkHttpClient.execute(OkHttpMapTileDownloader.sharedClient.newCall(builder.build()));
                if(!OkHttpMapTileDownloader.this.fromCache)
                    timings.addSplit("network");
                else
                    timings.addSplit("cache");
                timings.dumpToLog();
                // A failed status in network mode still returns the dummy, so the tile is handled
                // rather than retried. In cache mode it returns null.
                if (!response.isSuccessful()) {
                    response.close();
                    if(!OkHttpMapTileDownloader.this.fromCache) {
                        Log.e("OkHttpMapTileDownloader", "Error downloading tile " + tileURLString+ ", cache = "+OkHttpMapTileDownloader.this.fromCache+", status = "+response.code() );
                        return OkHttpMapTileDownloader.DUMMY_TILE;
                    }
                    return null;
                }

                byte[] body = response.body().bytes();

                if (body == null || body.length==0) {
                    Log.w("OkHttpMapTileDownloader", "No content downloading MapTile: " + tile);
                    return null;
                }
                // Only cache mode with skipDecoding unset decodes the bytes into a drawable. Network mode
                // just fills the HTTP cache and returns the shared dummy.
                if(OkHttpMapTileDownloader.this.fromCache && !OkHttpMapTileDownloader.this.skipDecoding) {
                    return OkHttpMapTileDownloader.this.decodeTile(body);
                } else {
                    return OkHttpMapTileDownloader.DUMMY_TILE;
                }

            } catch (final UnknownHostException e) {
                // Only unknown hosts and low memory escape as CantContinueException. Every other
                // failure is logged and ends in a null result.
                Log.w("OkHttpMapTileDownloader", "UnknownHostException downloading MapTile: " + tile, e);
                throw new CantContinueException(e);
            } catch (final BitmapTileSourceBase.LowMemoryException e) {
                Log.w("OkHttpMapTileDownloader", "LowMemoryException downloading MapTile: " + tile, e);
                throw new CantContinueException(e);
            } catch (final FileNotFoundException e) {
                Log.w("OkHttpMapTileDownloader", "Tile not found: " + tile, e);
            } catch (final IOException e) {
                Log.w("OkHttpMapTileDownloader", "IOException downloading MapTile: " + tile, e);
            } catch (final Throwable e) {
                Log.w("OkHttpMapTileDownloader", "Error downloading MapTile: " + tile, e);
            } finally {
                // This runs on every exit from the try block, including early returns and errors.
                // Each cache-mode attempt therefore waits 16 ms, but a null tile source returns
                // before the wait.
                if(OkHttpMapTileDownloader.this.fromCache){
                    // short pause after each cache read
                    SystemClock.sleep(16);
                }
            }
            return null;
        }

        @Override
        protected void tileLoaded(MapTileRequestState pState, Drawable pDrawable) {

            OkHttpMapTileDownloader.this.removeTileFromQueues(pState.getMapTile());
            // This must match the decode condition in loadTile(). Otherwise the dummy would be delivered
            // as a real tile.
            if (OkHttpMapTileDownloader.this.fromCache && !OkHttpMapTileDownloader.this.skipDecoding) {
                pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
            } else {
                // don't bother passing the drawable as it is a dummy
                pState.getCallback().mapTileRequestCompleted(pState, null);
            }

        }
    }

    /**
     * A drawable that paints nothing. Its shared instance DUMMY_TILE marks a tile as handled without real
     * image data.
     */
    private static class DummyDrawable extends Drawable{
        @Override
        public void draw(Canvas canvas) {
            // DO NOTHING
        }

        @Override
        public void setAlpha(int i) {
            // DO NOTHING
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // DO NOTHING
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
