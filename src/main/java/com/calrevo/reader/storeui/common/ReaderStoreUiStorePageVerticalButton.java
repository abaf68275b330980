/*
 * Draws a button's text turned a quarter turn, for vertical labels. The constructor applies an
 * optional styled font and picks the turn direction from the gravity. onMeasure swaps width and
 * height so the ordinary horizontal text layout gets the long side, and onDraw rotates the canvas
 * before drawing that layout.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.calrevo.reader.R;

//"縦書きボタン"
public class ReaderStoreUiStorePageVerticalButton extends Button {

    /**
     * Set once in the constructor. True rotates the text clockwise so it reads top to bottom;
     * false rotates it counter-clockwise.
     */
    final boolean isTopDown;

    public ReaderStoreUiStorePageVerticalButton (Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, com.calrevo.reader.R.styleable.ReaderStoreUiStorePageVerticalButton);
        String fontName = ta.getString(0);
        if (fontName != null) {
            Typeface typeface = ReaderStoreUiStorePageFontCache.get(fontName, context);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
        ta.recycle();

        int gravity = getGravity();
        // A bottom vertical gravity selects top-down drawing and is swapped for top, keeping the
        // horizontal bits; any other gravity is left as it is.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            isTopDown = true;
        } else {
            isTopDown = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped and then swapping the result makes the view as wide as
        // the text is tall, and as tall as the text is long.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        String text = (String) getText();
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, length(), rect);
        int textWidth = rect.width();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        if (isTopDown) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }
        // Centres the text along the rotated axis: a 200 px tall view with 120 px of text shifts
        // it by 40. Text longer than the view is not shifted.
        canvas.translate(Math.max(0, (getHeight() - textWidth) / 2), getCompoundPaddingLeft());
        getLayout().draw(canvas);
        canvas.restore();
    }

}
