/*
 * Builds one banner entry per marketing slot id. The constructor registers a back-end change
 * notification for each id. Each notification, handled on the thread that created the adapter,
 * stores the slot, makes a new ImageView and asks the activity's image loader for the slot's large
 * image. A handler object per slot carries that state: m_registered_handlers holds every one from
 * construction on, while m_handlers gains a handler only once its first notification has been
 * handled. The FinishLoadingListener fires once, after the first image load of every slot has
 * finished. cleanUp unregisters the notifications and makes later callbacks do nothing.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calrevo.reader.storeui.common.imagecaching.Loader;

import java.util.ArrayList;
import java.util.List;

public class ReaderStoreUiStorePageBannerViewAdapter extends BaseAdapter
{
    /**
     * Set by the owner through setFinishedLoadingListener and invoked only from the image loader
     * callback.
     */
    public interface FinishLoadingListener
    {
        void onFinishLoading();
    }
    
    /**
     * Selected page index, stored by setSelection with no range check; getSelectionProductID uses
     * it as an index into m_handlers.
     */
    private int m_position;
    /**
     * Also cast to ReaderStoreUiMainActivity to reach the back end and the image loader, so the
     * context must be that activity.
     */
    private Context m_context;
    /**
     * Handlers whose first slot notification has been handled, in the order those arrived and
     * without duplicates; while slots are still pending it holds fewer entries than getCount.
     */
    private List<ReaderStoreUiStorePageBannerViewHandler> m_handlers =
            new ArrayList<ReaderStoreUiStorePageBannerViewHandler>();
    /**
     * One handler per slot id, in id order, filled in the constructor; cleanUp walks this list, so
     * slots that never reported are still unregistered.
     */
    private List<ReaderStoreUiStorePageBannerViewHandler> m_registered_handlers =
            new ArrayList<ReaderStoreUiStorePageBannerViewHandler>();
    
    /**
     * Null until setFinishedLoadingListener is called; if it is still null when the last slot
     * finishes, the event is not delivered later.
     */
    private FinishLoadingListener m_finish_loading_listener = null;

    /**
     * Bound to the looper of the thread that builds the adapter, so notification work is moved
     * onto that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Counts the slots whose first image load has finished; later loads of a slot are not counted.
     * Failed loads count too, because the loader callback does not check its result.
     */
    private int m_loading_finished_counter;

    /**
     * After construction only its size is used, by getCount and by the finish check. Example: with
     * an empty list no handler exists, the counter stays 0 and the listener never fires.
     */
    private List<String> m_marketing_slot_collection;
    
    /**
     * Per-slot state shared by the notification callback, the image loader callback and cleanUp.
     */
    public class ReaderStoreUiStorePageBannerViewHandler
    {
        /**
         * Replaced on each notification; the loader callback reads the field when it runs, so it
         * sets the bitmap on the newest view.
         */
        public ImageView imageView;

        public Drawable bitmapDrawable;

        public ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot;

        /**
         * Returned by registration; cleanUp unregisters only while both this and marketingSlotId
         * are non-null, and a successful unregister sets both to null.
         */
        public UnityInteropCallbackManager.RegisteredCallbackHandle marketingSlotNotificationHandle;

        public ReaderStoreUiBackEnd.MarketingSlotChangedNotificationCallback marketingSlotCallback;

        public String marketingSlotId;

        /**
         * Cleared by cleanUp; once false, pending and later notifications for this slot do
         * nothing.
         */
        public boolean marketingSlotNotificationValid = true;
        
        /**
         * Copied from the slot on each notification and read through getSelectionProductID.
         */
        public String productId;

        /**
         * Lets each slot add at most one to m_loading_finished_counter, even when its image is
         * loaded again after a repeated notification.
         */
        public boolean imageLoadCounted = false;
    }

    public ReaderStoreUiStorePageBannerViewAdapter(Context context,
            List<String> marketing_slot_collection_list)
    {
        super();
        m_context = context;
        
        // The slot ids shown by this adapter
        m_marketing_slot_collection = marketing_slot_collection_list;

        m_loading_finished_counter = 0;

        // setup the handlers for marketing slot and save the handler
        for (String one_slot_id : marketing_slot_collection_list)
        {
            final ReaderStoreUiStorePageBannerViewHandler handler =
                    new ReaderStoreUiStorePageBannerViewHandler();

            handler.marketingSlotId = one_slot_id;
            // Added before registering, so cleanUp reaches the handler even if no notification
            // ever comes.
            m_registered_handlers.add(handler);
            // Result of the registration call; an error is only logged and the handler stays in
            // m_registered_handlers.
            ReaderStoreUiBackEnd.OperationResultCallback result_callback =
                    new ReaderStoreUiBackEnd.OperationResultCallback()
                    {
                        @Override
                        public void call(UnityInteropError err)
                        {
                            if (err != null)
                            {
                                Log.e("StoreFragment",
                                        "Failed to unregisterMarketingSlotChangedNotification, error:"
                                                + err.msg);
                            }
                        }
                    };

            handler.marketingSlotCallback =
                    new ReaderStoreUiBackEnd.MarketingSlotChangedNotificationCallback()
                    {
                        @Override
                        public void call(final ReaderStoreUiBackEndDataType.RDMarketingSlot marketing_slot)
                        {
                            // Checked on the notifying thread before posting, and again in the
                            // runnable, since one posted just before cleanUp may run after it.
                            if (handler.marketingSlotNotificationValid)
                            {
                                mHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (!handler.marketingSlotNotificationValid)
                                        {
                                            return;
                                        }
                                        handler.marketingSlot = marketing_slot;
                                        
                                        // A repeated notification for the same slot replaces this
                                        // ImageView.
                                        handler.imageView = new ImageView(m_context);

                                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);

                                        handler.imageView.setLayoutParams(params);

                                        handler.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        
                                        // Snaps to two buckets: 120 or 160 dpi becomes 160, while
                                        // 240, 320 or 480 dpi become 320.
                                        int density_dpi = m_context.getResources().getDisplayMetrics().densityDpi;
                                        
                                        // Load the double resolution image on high density screens
                                        if (density_dpi <= 160)
                                        {
                                            density_dpi = 160;
                                        }
                                        else
                                        {
                                            density_dpi = 320;
                                        }                                        
                                        
                                        ((ReaderStoreUiMainActivity) m_context).getImageLoader().LoadImage(marketing_slot.largeImageUrl, density_dpi,
                                                new Loader.FinishLoadingListener() {
                                                    @Override
                                                    public void onFinishLoading(
                                                            Bitmap bitmap, Loader.FinishLoadingResult result,
                                                            Throwable exception)
                                                    {
                                                        // Sets whatever bitmap the loader hands back; the
                                                        // result and exception arguments are not checked
                                                        // here.
                                                        handler.imageView.setImageBitmap(bitmap);

                                                        if (handler.imageLoadCounted)
                                                        {
                                                            return;
                                                        }
                                                        handler.imageLoadCounted = true;
                                                        m_loading_finished_counter++;
                                                        // Each slot counts its first load once, so this
                                                        // fires once, when every slot has reported.
                                                        if (m_loading_finished_counter == m_marketing_slot_collection.size()
                                                                && m_finish_loading_listener != null)
                                                        {
                                                            m_finish_loading_listener.onFinishLoading();
                                                        }
                                                    }
                                                });

                                        // Read later by getSelectionProductID; a repeated
                                        // notification overwrites it with the newer slot's
                                        // product.
                                        handler.productId = marketing_slot.productId;
                                        
                                        // The contains check stops a repeated notification from
                                        // adding the handler twice, so the first arrival fixes its
                                        // index.
                                        if (!m_handlers.contains(handler))
                                        {
                                            m_handlers.add(handler);
                                        }
                                    }
                                });
                            }
                        }
                    };

            // The handle is kept on the handler for cleanUp to unregister with.
            handler.marketingSlotNotificationHandle =
                    ((ReaderStoreUiMainActivity) m_context)
                            .getReaderStoreUiBackEnd()
                            .registerMarketingSlotChangedNotification(handler.marketingSlotId,
                                    result_callback, handler.marketingSlotCallback, false);
        }
    }
    
    /**
     * Every registered handler, whether or not its slot data has arrived, is invalidated and
     * unregistered here.
     */
    public void cleanUp()
    {
        // Unregister the marketingSlotChangedNotification all and clean up the
        // handlers
        for (final ReaderStoreUiStorePageBannerViewHandler handler : m_registered_handlers)
        {
            if (handler != null)
            {
                handler.marketingSlotNotificationValid = false;

                // A handler whose registration returned no handle is marked invalid but not
                // unregistered.
                if (handler.marketingSlotNotificationHandle != null
                        && handler.marketingSlotId != null)
                {
                    // unregister marketingSlotChangedNotification
                    ReaderStoreUiBackEnd.OperationResultCallback result_callback =
                            new ReaderStoreUiBackEnd.OperationResultCallback()
                            {
                                @Override
                                public void call(final UnityInteropError err)
                                {
                                    // After unregister marketingSlotChangedNotification, release the
                                    // resources
                                    if (err != null)
                                    {
                                        Log.e("StoreFragment",
                                                "Failed to unregisterMarketingSlotChangedNotification: "
                                                        + handler.marketingSlotNotificationHandle
                                                                .getId()
                                                        + ", error:" + err.msg);
                                    }
                                    else
                                    {
                                        // Once these are null the handler no longer passes the
                                        // check above.
                                        handler.marketingSlotNotificationHandle = null;
                                        handler.marketingSlotId = null;
                                    }
                                }
                            };

                    ((ReaderStoreUiMainActivity) m_context)
                            .getReaderStoreUiBackEnd()
                            .unregisterMarketingSlotChangedNotification(handler.marketingSlotId,
                                    result_callback, handler.marketingSlotNotificationHandle,
                                    false);
                }
            }
        }
        
        // Clears both lists at once, while unregister results may come later. Each result callback
        // keeps its own handler reference.
        m_handlers.clear();
        m_registered_handlers.clear();
    }

    /**
     * Stores the page without checking it; getSelectionProductID returns null for an index at or
     * past m_handlers' size.
     */
    public void setSelection(int position)
    {
        m_position = position;
    }
    
    public int getSelection()
    {
        return m_position;
    }

    @Override
    public int getCount()
    {
        // Counts every slot id, loaded or not, so a page may have no item yet.
        return m_marketing_slot_collection.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Null for a position whose slot has not reported; positions follow arrival order in
        // m_handlers, not id order.
        return m_handlers.size() > position ? m_handlers.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        return null;
    }

    public void setFinishedLoadingListener(FinishLoadingListener listener)
    {
        m_finish_loading_listener = listener;
    }

    public String getSelectionProductID()
    {
        // Example: with three slots and only two notifications handled, position 2 gives null.
        String result = null;
        
        if (m_handlers.size() > m_position)
        {
            ReaderStoreUiStorePageBannerViewHandler handler = m_handlers.get(m_position);
            
            result = handler.productId;
        }
        
        return result;
    }
}
