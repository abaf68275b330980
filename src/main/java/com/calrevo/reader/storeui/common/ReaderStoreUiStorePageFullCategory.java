/*
 * A category variant that shows its products through a grid adapter and tells registered listeners
 * each time that adapter is rebuilt. Its own m_category_adapter field hides the parent's, so
 * getAdapter here returns the grid adapter. The parent's list adapter is still built by the super
 * constructor.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;

import java.util.ArrayList;

public class ReaderStoreUiStorePageFullCategory extends ReaderStoreUiStorePageFeatureCategory {

    public interface FullCategoryUpdateListener {
        void onFullCategoryUpdate();
    }

    private CategoryPageGridViewAdapter m_category_adapter;
    private ArrayList<FullCategoryUpdateListener> m_update_listeners = new ArrayList<FullCategoryUpdateListener>();

    public ReaderStoreUiStorePageFullCategory(Context context) {
        super(context);
        generateAdapter();
    }

    public ReaderStoreUiStorePageFullCategory(
            Context context,
            ReaderStoreUiBackEndDataType.RDProductList product_list,
            UnityInteropCallbackManager.RegisteredCallbackHandle notification_handle) {

        super(context, product_list, notification_handle);
        generateAdapter();
    }

    @Override
    public CategoryPageGridViewAdapter getAdapter() {
        return m_category_adapter;
    }

    @Override
    public void setProductList(ReaderStoreUiBackEndDataType.RDProductList product_list) {
        m_product_list = product_list;
        generateAdapter();
    }

    /**
     * This runs after the listener list is initialised, because field initialisers run once
     * super() returns. At construction time the list is empty, so only later setProductList calls
     * notify anyone.
     */
    private void generateAdapter() {

        m_category_adapter = new CategoryPageGridViewAdapter(m_context, this);

        for (FullCategoryUpdateListener listener : m_update_listeners) {
            listener.onFullCategoryUpdate();
        }

    }

    public void registerUpdateListener(FullCategoryUpdateListener listener) {
        m_update_listeners.add(listener);
    }

    public void unregisterUpdateListener(FullCategoryUpdateListener listener) {

        if (m_update_listeners != null) {

            // Only the first matching entry is removed, so a listener registered twice must be
            // unregistered twice.
            int index = m_update_listeners.indexOf(listener);

            if (index >= 0) {
                m_update_listeners.remove(index);
            }

        }

    }

}
