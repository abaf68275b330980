/*
 * Radio button whose typeface is loaded from the assets at "fonts/" plus the first attribute of
 * the CustomFontTextView styleable set in the layout. Built from code without attributes, it keeps
 * the default typeface; when the font cannot be loaded, the error is logged and the default stays.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioButton;

import com.calrevo.reader.R;

public class CustomFontRadioButton extends RadioButton {

	private static final String TAG = "CustomFontRadioButton";

	public CustomFontRadioButton(Context context) {
		super(context);
	}

    public CustomFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomFont(context, attrs);
    }

    public CustomFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView);
		// A missing attribute gives null here, so the path ends in "null".
		String customFont = "fonts/" + a.getString(0);
		a.recycle();
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), customFont));
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: <" + customFont + ">"
                    + e.getMessage());
        }
	}
}
