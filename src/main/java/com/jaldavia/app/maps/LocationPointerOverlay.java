/*
 * Holds one GeoPoint and an optional label. On each non-shadow draw it projects the point to
 * screen pixels, strokes a crosshair path around it and centers the label text below it. The path
 * and all sizes come from resources read once in the constructor. setLocation and setLabel only
 * change what the next draw shows, and nothing is drawn until a location is set.
 */
package com.jaldavia.app.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.jaldavia.app.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws a location pointer with an optional label on a MapView.
 */
public class LocationPointerOverlay extends Overlay {

	private Path pointerPath = new Path();
	private Paint paint = new Paint();
	private GeoPoint location = null;
	private Point screenPoint = new Point();
	private float radius;
	private final float strokeWidth;
	private final float textSize;
	private final int textColor;
	private String labelText;
	private final int pointerColor;

	public LocationPointerOverlay(Context context) {
		super(context);
		radius = context.getResources().getDimensionPixelSize(R.dimen.location_pointer_radius);
		strokeWidth = context.getResources().getDimension(R.dimen.location_pointer_stroke);
		textSize = context.getResources().getDimension(R.dimen.location_pointer_text_size);
		textColor = context.getResources().getColor(R.color.location_pointer_text_color);
		pointerColor = context.getResources().getColor(R.color.location_pointer);
		buildPointerPath();
	}

	private void buildPointerPath() {
		// Builds the crosshair in a square of side radius centered at c: a circle of radius/4 and
		// four ticks reaching from radius/4 to radius/2 out. For radius 40, c is 20, the circle
		// radius is 10 and the ticks run 10 to 20 px from the center, so the path fills 0 to 40.
		float c = radius /2;
		pointerPath.reset();
		pointerPath.addCircle(c,c,radius /4, Path.Direction.CW);
		pointerPath.moveTo(c,c - radius /4);
		pointerPath.lineTo(c,c - radius /2);
		pointerPath.moveTo(c,c + radius /4);
		pointerPath.lineTo(c,c + radius /2);
		pointerPath.moveTo(c - radius /4,c);
		pointerPath.lineTo(c - radius /2,c);
		pointerPath.moveTo(c + radius /4,c);
		pointerPath.lineTo(c + radius /2,c);
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if(shadow) return;

		if(location != null) {
			mapView.getProjection().toPixels(location, screenPoint);
			c.save();

			// Shifts the origin so the path center c lands on the projected point; save and
			// restore undo this shift and the later label shift.
			c.translate(screenPoint.x - radius /2, screenPoint.y - radius /2);
			paint.reset();
			// border
			paint.setStrokeWidth(strokeWidth * 2);
			paint.setAntiAlias(true);
			// The black pass at twice the width goes first, so the colored pass on top leaves a
			// dark edge on both sides of every line.
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(pointerPath, paint);

			// stroke
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(pointerColor);
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(pointerPath, paint);

			// Clears the stroke style and width before the text settings are applied.
			paint.reset();
			// name
			if(labelText != null) {
				paint.setSubpixelText(true);
				paint.setAntiAlias(true);
				paint.setFakeBoldText(true);
				paint.setTextSize(textSize);
				paint.setColor(textColor);
				paint.setShadowLayer(2, 0, 0, 0xFF333333);
				float labelWidth = paint.measureText(labelText);
				// Moves the origin to the pointer's horizontal center so that -labelWidth/2
				// centers the text. The baseline sits radius*2 below the square's top, which is
				// 1.5 radius below the point: for radius 40, that is 60 px minus the descent.
				c.translate(radius / 2, 0);
				c.drawText(labelText, 0, labelText.length(), -labelWidth / 2, (float)(radius * 2) - paint.descent(), paint);
			}

			c.restore();
		}
	}

	public void setLocation(double lat, double lon) {
		location = new GeoPoint(lat, lon);
	}

	public void setLabel(String text) {
		labelText = text;
	}
}
