/*
 * A button that takes its typeface from a font name given in XML, looked up through the shared
 * font cache. Without the attribute, or when the cache returns null, the default typeface stays.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.calrevo.reader.R;

public class ReaderStoreUiStorePageButton extends Button {

    public ReaderStoreUiStorePageButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReaderStoreUiStorePageButton);

        String font_name = a.getString(0);

        if (font_name != null) {

            Typeface tf = ReaderStoreUiStorePageFontCache.get(font_name, context);
            if (tf != null) {
                setTypeface(tf);
            }

        }

        // The TypedArray is returned to its pool once the font name has been read.
        a.recycle();

    }

}
