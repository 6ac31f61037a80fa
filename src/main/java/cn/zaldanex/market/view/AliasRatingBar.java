/*
 * Rating bar that draws its stars with antialiasing and bitmap filtering. Each constructor builds
 * a draw filter, and onDraw puts it on the canvas before the stock drawing runs.
 */
package cn.zaldanex.market.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class AliasRatingBar extends RatingBar {
	/** 抗锯齿Filter */
	private PaintFlagsDrawFilter mFilter;

	/**
	 * 初始化抗锯齿Filter
	 */
	private void initFilter() {
		// Clears no paint flags and adds antialias and bitmap filtering to every paint drawn
		// through the canvas.
		mFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public AliasRatingBar(Context context) {
		super(context);
		initFilter();
	}

	public AliasRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFilter();
	}

	public AliasRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFilter();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// 设置抗锯齿Filter
		canvas.setDrawFilter(mFilter);
		super.onDraw(canvas);
	}
}
