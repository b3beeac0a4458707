/*
 * Draws the whole source through a clamped bitmap shader as an anti-aliased rounded rectangle on a
 * new transparent bitmap of the source's size, then recycles the source.
 */
package com.zentavo.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// Picasso transformation that rounds the image corners by radius (px), leaving margin (px)
// transparent around the rounded image.
public class RoundedCornersTransform implements Transformation {
	private final int radius;
	private final int margin;

	public RoundedCornersTransform(int radius, int margin) {
		this.radius = radius;
		this.margin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// For a 100×80 source with margin 5, the rectangle runs from (5,5) to (95,75). The shader
		// is not offset, so the margin cuts off the picture's edges rather than shrinking it.
		canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "rounded_corners(radius=" + radius + ", margin=" + margin + ")";
	}
}
