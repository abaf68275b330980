package com.calrevo.reader.storeui.common.imagecaching;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, kept in memory up to a quarter of the heap (the least recently used go first),
 * and downloaded files by key. Safe to use from the loader threads and the UI thread at once.
 */
public class MemoryCaching 
{
    private LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE))
    {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) 
        {
            return bitmap.getByteCount();
        }
    };
    
    private Map<String, File> mFiles = Collections.synchronizedMap(new HashMap<String, File>());

    /**
     * Returns null when the URL is not cached, so that the caller loads it again.
     */
    public Bitmap get(String url) 
    {
        return mBitmaps.get(url);
    }

    /**
     * A null bitmap (a failed load) removes the URL, so that the next request tries again.
     */
    public void put(String url, Bitmap bitmap) 
    {
        if (bitmap == null) 
        {
            mBitmaps.remove(url);
        }
        else 
        {
            mBitmaps.put(url, bitmap);
        }
    }

    public void clear() 
    {
        mBitmaps.evictAll();
    }

    public File getFile(String key) 
    {
        return mFiles.get(key);
    }

    public void putFile(String key, File file) 
    {
        mFiles.put(key, file);
    }
}
