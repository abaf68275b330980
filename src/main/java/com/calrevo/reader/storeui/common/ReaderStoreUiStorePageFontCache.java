package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces of the store page views, loaded once per font name from "fonts/" + name in the assets
 * and shared by every view that asks for the same name.
 */
public class ReaderStoreUiStorePageFontCache {

    private static final String TAG = "ReaderStoreUiStorePageFontCache";

    private static final HashMap<String, Typeface> m_typefaces = new HashMap<String, Typeface>();

    /**
     * Returns null when the assets hold no such font; a failed name is tried again on the next call.
     */
    public static synchronized Typeface get(String font_name, Context context) {

        Typeface tf = m_typefaces.get(font_name);

        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font_name);
                m_typefaces.put(font_name, tf);
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: <" + font_name + "> " + e.getMessage());
                tf = null;
            }
        }

        return tf;
    }

}
