/*
 * Clips the image to the largest circle centred in the view, then draws the border outside the
 * clip.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a circle, with an optional border.
 */
public class CircleImageView extends ImageView {
	private final Path clip = new Path();
	/**
	 * Stroke width starts at 0, so no border is drawn until setDefaultBorder sets one.
	 */
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
	}

	/**
	 * A thin light-grey border.
	 */
	public void setDefaultBorder() {
		border.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		// Two dp: on a density-3 screen that is 6 pixels.
		border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shorter side sets the size: a 100 by 80 view gets radius 40, centred at (50, 40).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		// save and restore limit the clip to the image, so the border draws unclipped.
		super.onDraw(canvas);
		canvas.restore();
		if (border.getStrokeWidth() > 0)
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - border.getStrokeWidth() / 2, border);
	}
}
