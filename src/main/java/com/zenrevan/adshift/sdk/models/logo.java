/*
 * Draws a logo of five filled anti-aliased circles into a new ARGB bitmap sized from a requested
 * pixel width. The three static arrays are read in parallel by index, and entry 4 sets the
 * drawing's extent. getRoundedLogo enlarges the canvas by 1.8 and draws two backing discs first.
 */
package com.zenrevan.adshift.sdk.models;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;

public class logo {
	static int[] colors = { 0xFFE4452B, 0xFF599FD1, 0xFFD2DA34, 0xFF8C8FA9, 0xFFF0DF22 };
	static float[] rayons = { 42.5f, 22.5f, 15f, 27f, 32.5f };
	static Point[] positions = { new Point(43, 43), new Point(120, 64),
			new Point(92, 114), new Point(38, 150), new Point(132, 162) };

	public static Bitmap getLogo(int pixels) {
		// Maps circle 4's right edge (132+32.5=164.5) to pixels minus 2.5; for example, pixels 167
		// gives scale 1.0, a width of 167 and a height of 197.
		float scale = (pixels - 0.5f - 2f)
				/ (positions[4].x + rayons[4]);
		Bitmap sortie = Bitmap.createBitmap( (int) ((positions[4].x + rayons[4])
				* scale + 0.5f) + 2, (int) ((positions[4].y + rayons[4])
				* scale + 0.5f) + 2, Config.ARGB_8888);
		Canvas canvas = new Canvas(sortie);
		for (int i = 0; i < colors.length; i++) {
			Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(colors[i]);
			paint.setAntiAlias(true);
			// Adding 0.5 to each center and radius rounds toward the pixel grid the same way as
			// the bitmap size.
			canvas.drawCircle(positions[i].x * scale + 0.5f, positions[i].y
					* scale + 0.5f, rayons[i] * scale + 0.5f, paint);
		}
		return sortie;
	}

	public static Bitmap getRoundedLogo(int pixels) {
		// Dividing by an extra 1.8 keeps the logo at the same share of a canvas that is 1.8 times
		// larger.
		float scale = (pixels - 0.5f - 2f)
				/ ((positions[4].x + rayons[4]) * 1.8f);
		float initialWidth = (positions[4].x + rayons[4]) * scale + 0.5f + 2;
		Bitmap sortie = Bitmap.createBitmap((int) ((positions[4].x + rayons[4])
				* 1.8f * scale + 0.5f) + 2, (int) ((positions[4].y + rayons[4])
				* 1.8f * scale + 0.5f) + 2, Config.ARGB_8888);
		// The gap between the enlarged width and the plain logo width shifts every circle toward
		// the bottom-right corner.
		float newOffset = sortie.getWidth() - initialWidth;
		Canvas canvas = new Canvas(sortie);
		Paint p = new Paint(Paint.DITHER_FLAG);
		p.setStyle(Style.FILL_AND_STROKE);
		p.setColor(0x60434343);
		p.setAntiAlias(true);
		// Both discs are centered on the bottom-right corner, so only one quarter shows. The white
		// disc is 20*scale smaller, which leaves a ring of the first color.
		canvas.drawCircle(sortie.getWidth(), sortie.getHeight(),
				sortie.getWidth(), p);
		p.setColor(0xFFFFFFFF);
		canvas.drawCircle(sortie.getWidth(), sortie.getHeight(),
				sortie.getWidth() - (20 * scale), p);
		for (int i = 0; i < colors.length; i++) {
			Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(colors[i]);
			paint.setAntiAlias(true);
			canvas.drawCircle(positions[i].x * scale + 0.5f + newOffset,
					positions[i].y * scale + 0.5f + newOffset, rayons[i]
							* scale + 0.5f, paint);
		}
		return sortie;
	}
}
