package com.selranor.carnetveto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.TreeSet;

/**
 * The weight curve: age in months along x, weight up y, points joined in order of age. Manual
 * points are red squares, points from dated records blue circles.
 */
public class CourbePoidsView extends View {

	private TreeSet<CourbePoidsViewItem> items;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CourbePoidsView(Context context, TreeSet<CourbePoidsViewItem> items) {
		super(context);
		this.items = items;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		float margin = 48 * d;
		float left = margin, top = margin / 2, right = getWidth() - margin / 2, bottom = getHeight() - margin;
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(d);
		paint.setTextSize(12 * d);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		
		if(items.isEmpty()) {
			return;
		}
		
		int minMois = items.first().mois, maxMois = items.last().mois;
		float minPoids = Float.MAX_VALUE, maxPoids = -Float.MAX_VALUE;
		for(CourbePoidsViewItem item : items) {
			minPoids = Math.min(minPoids, item.poids);
			maxPoids = Math.max(maxPoids, item.poids);
		}
		
		// A single age or weight gives an empty range; 1 avoids dividing by zero.
		float spanMois = maxMois > minMois ? maxMois - minMois : 1;
		float spanPoids = maxPoids > minPoids ? maxPoids - minPoids : 1;
		
		String months = getContext().getString(R.string.months);
		String kg = getContext().getString(R.string.kg);
		float textY = bottom + paint.getTextSize() + 4 * d;
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(minMois + " " + months, left, textY, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(maxMois + " " + months, right, textY, paint);
		canvas.drawText(minPoids + " " + kg, left - 4 * d, bottom, paint);
		canvas.drawText(maxPoids + " " + kg, left - 4 * d, top + paint.getTextSize(), paint);
		
		// The line is drawn first, so the markers stay on top of it.
		paint.setStrokeWidth(2 * d);
		paint.setColor(Color.DKGRAY);
		float[] xs = new float[items.size()], ys = new float[items.size()];
		int i = 0;
		for(CourbePoidsViewItem item : items) {
			xs[i] = left + (item.mois - minMois) / spanMois * (right - left);
			ys[i] = bottom - (item.poids - minPoids) / spanPoids * (bottom - top);
			if(i > 0) {
				canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
			}
			i++;
		}
		
		i = 0;
		for(CourbePoidsViewItem item : items) {
			if(item.fixe) {
				paint.setColor(Color.RED);
				canvas.drawRect(xs[i] - 4 * d, ys[i] - 4 * d, xs[i] + 4 * d, ys[i] + 4 * d, paint);
			} else {
				paint.setColor(Color.BLUE);
				canvas.drawCircle(xs[i], ys[i], 4 * d, paint);
			}
			i++;
		}
	}

	/**
	 * One point of the curve. fixe is true for a manual point.
	 */
	public static class CourbePoidsViewItem implements Comparable<CourbePoidsViewItem> {

		public int mois;

		public float poids;

		public boolean fixe;

		public CourbePoidsViewItem(int mois, float poids, boolean fixe) {
			this.mois = mois;
			this.poids = poids;
			this.fixe = fixe;
		}

		/**
		 * By age alone, so two items at the same age are equal.
		 */
		@Override
		public int compareTo(CourbePoidsViewItem another) {
			return mois - another.mois;
		}

	}

}
