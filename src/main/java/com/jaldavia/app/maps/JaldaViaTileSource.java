package com.jaldavia.app.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Loads tiles from the map tile server.
 */
public class JaldaViaTileSource extends XYTileSource {

	private final static Uri baseUri = Uri.parse("https://api.tiles.example/v1/maps");

	private final String accessToken;
	private final String variant;
	private final String mapName;

	public JaldaViaTileSource(String mapName, int minZoom, int maxZoom, String variant, String accessToken) {
		// The source name is mapName, plus variant when one is given. Tile size is 256 with
		// ".png". No base URLs are passed, because getTileURLString() builds every URL itself.
		super(variant != null ? mapName + variant : mapName, null, minZoom, maxZoom, 256, ".png", new String[0]);
		this.accessToken = accessToken;
		this.variant = variant;
		this.mapName = mapName;
	}

	/**
	 * Builds the path baseUri/name/variant, using "0" when variant is null.
	 */
	private static Uri.Builder buildMapUri(String name, String variant) {
		Uri.Builder builder = baseUri.buildUpon();
		builder.appendPath(name);
		if (variant == null) builder.appendPath("0");
		else builder.appendPath(variant);
		return builder;
	}

	/**
	 * Decodes a tile as RGB_565 without alpha channel.
	 */
	@Override
	public Drawable getDrawable(final InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {

		// decode tile as RGB_565
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap decodedBitmap = BitmapFactory.decodeStream(aFileInputStream, null, options);
		if (decodedBitmap == null) return null;

		// remove alpha channel
		decodedBitmap.setHasAlpha(false);

		// convert to non-alpha to speed up drawing
		if (decodedBitmap.getConfig() != Bitmap.Config.RGB_565) {
			try {
				Bitmap convertedBitmap = decodedBitmap.copy(Bitmap.Config.RGB_565, true);
				decodedBitmap = convertedBitmap;
			} catch (OutOfMemoryError e) {
			}
		}

		// create reusable drawable
		return new ReusableBitmapDrawable(decodedBitmap);
	}

	@Override
	public String getTileURLString(final MapTile pTile) {
		Uri.Builder builder = buildMapUri(mapName, variant);

		builder.appendPath(String.valueOf(pTile.getZoomLevel()));
		builder.appendPath(String.valueOf(pTile.getX()));
		builder.appendPath(pTile.getY() + ".png");
		builder.appendQueryParameter("access_token",accessToken);
		builder.appendQueryParameter("tilesize", getTileSizePixels() + "");
		String url = builder.build().toString();

		return url;
	}

}
