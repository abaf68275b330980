/*
 * Draws a shelf drawable tiled down the whole height of the grid, behind the cells, repeating it
 * row after row from the top of the first visible child so the shelves scroll with the items. The
 * drawable comes from the first attribute of the ShelfGridView styleable when inflated from XML,
 * or from the setter at any time.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.calrevo.reader.R;

public class ShelfGridView extends GridView {

	// 书架的背景
	private Drawable mShelfBackgroundDrawable = null;

	public ShelfGridView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ShelfGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ShelfGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (null != attrs) {
			TypedArray typedArray = null;
			
			try {
				typedArray = context.obtainStyledAttributes(attrs,
						R.styleable.ShelfGridView, defStyle, 0);
				// Index 0 is the first attribute listed in the styleable; the result is null when
				// the layout does not set it.
				mShelfBackgroundDrawable = typedArray.getDrawable(0);
			} finally {
				if (null != typedArray) {
					typedArray.recycle();
				}
			}
		}
	}

	public Drawable getShelfBackgroundDrawable() {
		return mShelfBackgroundDrawable;
	}

	public void setShelfBackgroundDrawable(Drawable shelfBackgroundDrawable) {
		mShelfBackgroundDrawable = shelfBackgroundDrawable;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (null != mShelfBackgroundDrawable) {
			// Starting at the first child's top keeps the tiles lined up with the rows while
			// scrolling: a child at -30 with a 120px drawable gives tiles at -30, 90, 210 and so
			// on; with no children the tiling starts at 0.
			int topOfFirstCell = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
			int rowHeight = mShelfBackgroundDrawable.getIntrinsicHeight();
			
			// Drawables without an intrinsic height cannot be tiled
			for (int y = topOfFirstCell; rowHeight > 0 && y < getHeight(); y += rowHeight ) {
				mShelfBackgroundDrawable.setBounds(0, y, getWidth(), y + rowHeight);
				mShelfBackgroundDrawable.draw(canvas);
			}
		}
		
		// Calling super after the tiling draws the cells over the shelves.
		super.dispatchDraw(canvas);
	}
}
