/*
 * Holds one store product list together with its change-notification handle and a list adapter
 * built from this category. The adapter is rebuilt whenever the product list is replaced. Anyone
 * holding the result of getAdapter must therefore fetch it again after setProductList.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;

public class ReaderStoreUiStorePageFeatureCategory {

    public enum ReaderStoreUiStorePageCategoryType {
        FEATURE_CATEGORY,
        FULL_CATEGORY
    }

    protected Context m_context;
    private StorePageListViewAdapter m_category_adapter;
    protected ReaderStoreUiBackEndDataType.RDProductList m_product_list;
    private UnityInteropCallbackManager.RegisteredCallbackHandle m_notification_handle;

    public ReaderStoreUiStorePageFeatureCategory(Context context) {
        m_context = context;
        // Without a product list the adapter is still created, and it receives this category with
        // a null list.
        generateAdapter();
    }

    public ReaderStoreUiStorePageFeatureCategory(
            Context context,
            ReaderStoreUiBackEndDataType.RDProductList product_list,
            UnityInteropCallbackManager.RegisteredCallbackHandle notification_handle) {

        m_context = context;
        m_product_list = product_list;
        m_notification_handle = notification_handle;
        generateAdapter();
    }

    public ReaderStoreUiBackEndDataType.RDProductList getProductList() {
        return m_product_list;
    }

    public UnityInteropCallbackManager.RegisteredCallbackHandle getHandle() {
        return m_notification_handle;
    }

    public void setProductList(ReaderStoreUiBackEndDataType.RDProductList product_list) {
        m_product_list = product_list;
        generateAdapter();
    }

    /**
     * Replacing only the handle leaves the adapter alone, unlike setProductList.
     */
    public void setHandle(UnityInteropCallbackManager.RegisteredCallbackHandle notification_handle) {
        m_notification_handle = notification_handle;
    }

    public StorePageListViewAdapter getAdapter() {
        return m_category_adapter;
    }

    /**
     * This method is private, so the subclass constructor runs this one through super and then
     * builds its own grid adapter as well.
     */
    private void generateAdapter() {
        m_category_adapter = new StorePageListViewAdapter(m_context, this);
    }

}
