/*
 * Supplies the marker-cluster icon for the androidmapsextensions clusterer. It picks a base bitmap
 * by the band the marker count falls in, draws the count onto a mutable copy of it and caches the
 * resulting descriptor by count. The same ClusterOptions object is updated and returned on every
 * call.
 */
package com.jaldavia.app.flash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.collection.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

public class DemoClusterOptionsProvider implements ClusterOptionsProvider {
	
	/**
	 * Upper bounds per icon, where thresholds[i] selects clusterIcons[i]. For example, 600 markers
	 * fail 600 < 500, pass 600 < 750 and use clusterIcons[1].
	 */
	private static final int[] thresholds = new int[] {
			500, 750, 1000, 1250, 1500, 2000, 5000, 10000, 20000, Integer.MAX_VALUE
	};
	
	private Bitmap[] clusterIcons;
	private ClusterOptions clusterOptions;
	private LruCache<Integer, BitmapDescriptor> descriptorCache;
	
	private Paint textPaint;
	private Rect textBounds;

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers) {
		BitmapDescriptor clusterIcon = null;
		int markerCount = markers.size();
		// The cache key is the exact count, not the band, so only a repeat of the same count
		// reuses an already drawn icon.
		clusterIcon = descriptorCache.get(markerCount);
		if (clusterIcon != null) {
			clusterOptions.icon(clusterIcon);
			return clusterOptions;
		}
		// The last threshold is Integer.MAX_VALUE, so the loop always ends with a match
		for (int i = 0; ; i++) {
			Bitmap icon = this.clusterIcons[i];
			int displayed = thresholds[i];
			if (markerCount < displayed) {
				String text = String.valueOf(markerCount);
				// The text goes onto a mutable copy rather than onto the shared base icon; a
				// Canvas can only draw into a mutable bitmap.
				Bitmap bitmapCopy = icon.copy(Bitmap.Config.ARGB_8888, true);
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				float x = bitmapCopy.getWidth() / 2.0F;
				// Places the baseline so the text bounds sit vertically centered, since
				// textBounds.top is negative above the baseline. For example, height 64, text
				// height 20 and top -18 give 22 + 18 = 40.
				float y = (bitmapCopy.getHeight() - textBounds.height()) / 2.0F - textBounds.top;
				Canvas bitmapCanvas = new Canvas(bitmapCopy);
				bitmapCanvas.drawText(text, x, y, textPaint);
				clusterIcon = BitmapDescriptorFactory.fromBitmap(bitmapCopy);
				descriptorCache.put(markerCount, clusterIcon);
				clusterOptions.icon(clusterIcon);
				return clusterOptions; 
			}
		}
	}
}
