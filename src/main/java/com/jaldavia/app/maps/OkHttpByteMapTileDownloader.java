/*
 * Makes the tile downloader return a TileDrawable that holds the downloaded bytes, so no bitmap is
 * decoded until that drawable's own decodeTile is called.
 */
package com.jaldavia.app.maps;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.modules.OkHttpMapTileDownloader;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class OkHttpByteMapTileDownloader extends OkHttpMapTileDownloader {
    @Override protected Drawable decodeTile(byte[] bytes) throws BitmapTileSourceBase.LowMemoryException {
        return new TileDrawable(bytes);
    }

    protected OkHttpByteMapTileDownloader() {
        super(null);
    }
}
