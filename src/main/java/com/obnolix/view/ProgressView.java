/*
 * Draws a round progress indicator: a dark disc, then a yellow arc from the top for the completed
 * percentage, then a green arc for the share of it not lost to failures. setPercent stores the
 * numbers and triggers a redraw.
 */
package com.obnolix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
	private int complete=0;
	private int fails = 0;

	private int _width = 0, _height = 0;

	public ProgressView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public ProgressView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		_height = MeasureSpec.getSize(heightMeasureSpec); 
		_width = MeasureSpec.getSize(widthMeasureSpec);
		// The width spec is ignored, so the view is a square as tall as the height offered.
		_width = _height;

		setMeasuredDimension(_height, _height); 
	}

	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		int x=0;
		int y=0;
		
		ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
		mDrawable.getPaint().setColor(0xFF333333);
        mDrawable.setBounds(x, y, x+_width, y+_height);
        mDrawable.draw(canvas);
        // Sweeps use integer division, so complete 33 gives 118 degrees.
        mDrawable = new ShapeDrawable(new ArcShape(-90,360*complete/100));
        mDrawable.getPaint().setColor(0xFFFFDD00);
        mDrawable.setBounds(x, y, x+_width, y+_height);
        mDrawable.draw(canvas);
      // Green scales yellow by the success percentage: complete 50 with fails 20 gives
      // 360*50*80/10000 = 144 degrees against 180.
      mDrawable = new ShapeDrawable(new ArcShape(-90,360*complete*(100-fails)/10000));
        mDrawable.getPaint().setColor(0xFF009955);
        mDrawable.setBounds(x, y, x+_width, y+_height);
        mDrawable.draw(canvas);
	}

	public void setPercent(int complete, int responses, int fails) {
		this.complete=complete;
		// With no responses the previous failure percentage is kept.
		if (responses>0) {
			this.fails = 100*fails/responses;
		}
		if (this.fails>100)
			this.fails=100;
		// A nonzero failure rate under 5 percent is raised to 5 so it stays visible.
		if (this.fails>0 && this.fails<5)
			this.fails = 5;
		invalidate();
	}
}
