/*
 * Draws the circular count bubbles used for marker clusters and converts dp values to pixels from
 * the canvas dpi. ClusterBitmapBuilder stores the text and paints at construction, and
 * createBitmap draws a filled circle, an outline in the text color and the count text onto a
 * square bitmap.
 */
package org.oscim.layers.markercluster;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

public class ScreenUtils {

	/**
	 * Holds the dpi read when the class loads; toPixels reads the dpi afresh on every call.
	 */
	public static float originalDpr = CanvasAdapter.getDpi();

	static class ClusterBitmapBuilder {
		private Paint textPaint;
		private Paint fillPaint;
		private Paint strokePaint;
		private String text;
		private int size;

		public ClusterBitmapBuilder(int size, int textColor, int fillColor, String text) {
			textPaint = CanvasAdapter.newPaint();
			fillPaint = CanvasAdapter.newPaint();
			strokePaint = CanvasAdapter.newPaint();
			initPaints(size, textColor, fillColor);
			setText(text);
		}

		private void drawClusterIcon(Canvas c) {

			int half = size >> 1;
			int quart = size >> 2;

			c.drawCircle(half, half, half, fillPaint);
			c.drawCircle(half, half, half, strokePaint);
			// The text starts at 30% of the width and has its baseline at three quarters of the
			// height, placing it roughly in the center.
			c.drawText(text, half * 0.6f, half + quart, textPaint);
		}

		private void setText(String text) {
			this.text = text;
		}

		private void initPaints(int size, int textColor, int fillColor) {
			// size arrives in dp and is stored in pixels. The text size is two thirds of the dp
			// size, also converted.
			this.size = toPixels(size);

			textPaint.setTextSize(toPixels((int) (size * 0.6666666)));
			textPaint.setColor(textColor);

			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);

			strokePaint.setColor(textColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2.0f);
		}

		public Bitmap createBitmap() {
			// A zero or negative pixel size still yields a 1x1 bitmap.
			Bitmap bitmap = CanvasAdapter.newBitmap(size > 0 ? size : 1, size > 0 ? size : 1, 0);
			Canvas canvas = CanvasAdapter.newCanvas();
			canvas.setBitmap(bitmap);
			drawClusterIcon(canvas);
			return bitmap;
		}
	}

	/**
	 * Converts density-independent pixels to pixels.
	 */
	static int toPixels(float dp) {
		// Uses 160 dpi as the baseline: at 320 dpi, 47 dp becomes 94 px, with any fraction
		// truncated.
		return (int) (CanvasAdapter.getDpi() / 160.0f * dp);
	}
}
