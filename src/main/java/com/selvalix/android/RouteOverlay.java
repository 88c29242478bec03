/*
 * Draws a straight 3 px line with round ends between two geographic points. Both points are
 * projected to screen pixels on every draw, so the line follows panning and zooming.
 */
package com.selvalix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

final class RouteOverlay extends Overlay
{
	private int color = 0xff000000;
	private GeoPoint from = null;
	private GeoPoint to = null;

	public RouteOverlay(GeoPoint from_, GeoPoint to_, int color_)
	{
		from = from_;
		to = to_;
		// Forces full opacity, so 0x00ff00 becomes 0xff00ff00 whatever alpha was passed.
		color = color_ | 0xff000000;
	}

	public final void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);
		Paint mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(3);

		Point p1 = new Point();
		Point p2 = new Point();

		mapView.getProjection().toPixels(from, p1);
		mapView.getProjection().toPixels(to, p2);

		Path path = new Path();
		path.moveTo(p2.x, p2.y);
		path.lineTo(p1.x, p1.y);
		canvas.drawPath(path, mPaint);
	}
}
