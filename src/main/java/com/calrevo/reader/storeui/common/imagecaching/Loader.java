/*
 * Fetches images over HTTP on a five-thread pool, keeps decoded bitmaps in a memory cache and
 * calls the callbacks registered for each URL once a result is ready. On a memory hit, LoadImage
 * calls that URL's callbacks at once on the calling thread. On a miss, it queues a PhotosLoader,
 * which downloads and decodes through getBitmap, stores the result and posts a BitmapDisplayer to
 * the UI thread of the Activity passed in. Each round of notifications removes the URL's callback
 * list, so a callback fires once per registration. The constructor also installs a disk cache for
 * HTTP responses.
 */
package com.calrevo.reader.storeui.common.imagecaching;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Loader {

    MemoryCaching memoryCache = new MemoryCaching();
    /**
     * Callback lists keyed by URL. Because this is a WeakHashMap, an entry can disappear once the
     * key String put here is no longer strongly reachable elsewhere.
     */
    private Map<String, ArrayList<FinishLoadingListener>> mListeners = Collections.synchronizedMap(new WeakHashMap<String, ArrayList<FinishLoadingListener>>());
    ExecutorService executorService;
    
    /* Maximal number of threads to download the image. */
    private final int MAX_NUMBER_OF_IMAGE_DOWNLOAD_THREADS = 5;
    
    /* Maximal HTTP cache size. */
    private final int MAX_HTTP_CACHE_SIZE = 100 * 1024 * 1024; // 100 MB
    
    /**
     * Absolute path of the HTTP cache folder, or null if no such directory exists.
     */
    public String mCacheDirPath = null;
    
    public enum FinishLoadingResult 
    {
        FinishLoadingFromMemory,
        FinishLoadingFromNetwork,
        FinishLoadingFailed,
    }

    public interface FinishLoadingListener 
    {
        void onFinishLoading(Bitmap bitmap, FinishLoadingResult result, Throwable exception);
    }

    private Context mContext;
    
    /**
     * The real screen density of the device.
     */
    private int mTargetDensity;
    
    public Loader(Context context) 
    {
        executorService = Executors.newFixedThreadPool(MAX_NUMBER_OF_IMAGE_DOWNLOAD_THREADS);
        mContext = context;
        // Device dpi, used in getBitmap as the target density when decoding.
        mTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
        enableHttpResponseCache();
    }
    
    /**
     * Install the HTTP response cache in the "http" folder of the cache directory.
     */
    private void enableHttpResponseCache() 
    {
        try {
            long httpCacheSize = MAX_HTTP_CACHE_SIZE; // 100 MB
            File httpCacheDir = new File(mContext.getCacheDir(), "http");
            
            if (!httpCacheDir.exists()) {
                boolean result = httpCacheDir.mkdir();
                if (result == false) {
                    Log.d("Loader", httpCacheDir.getAbsolutePath() + " was never created...");
                }
            }
            // mCacheDirPath is set whenever the directory exists, made by this call or on an earlier start.
            if (httpCacheDir.isDirectory()) {
                mCacheDirPath = httpCacheDir.getAbsolutePath();
            }
            // Installed by reflection, so any failure, including an absent class, lands in the
            // catch below and loading goes on without a disk cache.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.d("Loader", "HTTP response cache is unavailable.");
        }
    }
    
    public MemoryCaching getMemoryCache() 
    {
        return memoryCache;
    }

    /**
     * Looks in memory only. It never starts a download or calls any callback.
     */
    public Bitmap CheckImageInCache(String url) 
    {
        return memoryCache.get(url);
    }

    /**
     * On a hit, the callbacks registered for the URL are called synchronously here. A miss queues
     * a new download every time, even while one for the same URL is running. The first result to
     * arrive clears the list, so later results find no callbacks.
     */
    public void LoadImage(String url, int density) 
    {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) 
        {   // In the memory cache. Notify all the listeners.
            ArrayList<FinishLoadingListener> listeners = mListeners.get(url);
            if (listeners != null) 
            {
                for (FinishLoadingListener listener : listeners) 
                {
                    listener.onFinishLoading(bitmap, FinishLoadingResult.FinishLoadingFromMemory, null);
                }
                mListeners.remove(url);
            }
        }
        else 
        {   // Not in the memory cache. Download it from the internet.
            queuePhoto(url, density);
        }
    }
    
    /**
     * The same callback can be added twice and would then be called twice. It is added before
     * loading starts, so a memory hit already reaches it.
     */
    public void LoadImage(String url, int density, FinishLoadingListener listener) {
        if (mListeners.get(url) == null) {
            ArrayList<FinishLoadingListener> one_set_listeners = new ArrayList<FinishLoadingListener>();
            mListeners.put(url, one_set_listeners);
        }
        
        mListeners.get(url).add(listener);
        LoadImage(url, density);
    }
    
    /**
     * A list emptied here stays in the map until the next notification for that URL removes it.
     */
    public void removeListener(String url, FinishLoadingListener listener)
    {
        if (mListeners.get(url) != null)
        {
            ArrayList<FinishLoadingListener> listeners = mListeners.get(url);
            listeners.remove(listener);
        }
    }
    
    private void queuePhoto(String url, int density)
    {
        PhotoToLoad p = new PhotoToLoad(url, density);
        executorService.submit(new PhotosLoader(p));
    }
    
    private Bitmap getBitmap(String url, int density) throws Throwable
    {
        HttpURLConnection connection = null;
        InputStream istr = null;
        try
        {
            URL image_url = new URL(url);
            
            connection = (HttpURLConnection) image_url.openConnection();
            connection.setUseCaches(true);
            istr = connection.getInputStream();

            // With inScaled set, the bitmap is scaled by mTargetDensity/density. An image
            // requested for 320 shrinks to 0.75 on a 240 dpi device.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDensity = density;
            options.inTargetDensity = mTargetDensity;
            // decodeStream returns null for data it cannot decode. BitmapDisplayer reports that as
            // a failure with no exception.
            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                // Flushes the HTTP cache after each fetch so the response is written to disk.
                cache.flush();
            }
            return bitmap;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // After an out-of-memory error, the memory cache is emptied before the error is
            // rethrown to PhotosLoader.
            if(ex instanceof OutOfMemoryError)
                clearCache();
            throw ex;
        }
        finally
        {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException closeFailed) {
                    Log.d("Loader", "Failed to close image stream.");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    public void clearCache() 
    {
        // System.gc only requests a collection. The memory cache is what is actually emptied.
        memoryCache.clear();
        System.gc();
    }
    
    /**
     * Task to download image. When the download is completed, creating a new
     * BitmapDisplayer to display the result.
     */
    class PhotosLoader implements Runnable 
    {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            Bitmap bmp = null;
            Throwable exception = null;
            try 
            {
                // Catches every Throwable, so a failed download still yields a result and its
                // callbacks are told.
                bmp = getBitmap(photoToLoad.mUrl, photoToLoad.mDensity);
            } 
            catch (Throwable ex) 
            {
                exception = ex;
            }

            // The result is stored even when it is null.
            memoryCache.put(photoToLoad.mUrl, bmp);
            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad, exception);
            // The context must be an Activity. Results reach callbacks only through its UI thread.
            Activity activity = (Activity) mContext;
            
            activity.runOnUiThread(bd);
        }
    }
    
    /**
     * Task to notify the listeners to the finish downloading event.
     */
    class BitmapDisplayer implements Runnable 
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        Throwable exception;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p, Throwable e) 
        {
            bitmap = b;
            photoToLoad = p;
            exception = e;
        }

        @Override
        public void run() 
        {
            ArrayList<FinishLoadingListener> listeners = mListeners.get(photoToLoad.mUrl);
            if (listeners != null) 
            {
                // A callback that adds to this same URL's list during the loop would break the
                // iteration. ImageLoader's retries register under a URL with a different size
                // suffix.
                for (FinishLoadingListener listener : listeners) 
                {
                    // A null bitmap means failure. The exception is null when the download worked
                    // but decoding failed.
                    if (bitmap == null) 
                    {
                        listener.onFinishLoading(bitmap, FinishLoadingResult.FinishLoadingFailed, exception);
                    } 
                    else 
                    {
                        listener.onFinishLoading(bitmap, FinishLoadingResult.FinishLoadingFromNetwork, null);
                    }
                }
                // Removing the list makes each registration one-shot, so a new load needs a new
                // registration.
                mListeners.remove(photoToLoad.mUrl);
            }
        }
    }

    private class PhotoToLoad 
    {
        public String mUrl;
        public int mDensity;

        public PhotoToLoad(String u, int density) 
        {
            mUrl = u;
            mDensity = density;
        }
    }
}
