/*
 * An image switcher that shows banner images held by a separate adapter. The adapter owns the item
 * views and the selected index, and this view copies the chosen item's drawable into itself.
 * setAdapter must run before setSelection, getSelection or getSelectionProductID, because each of
 * them reads m_adapter directly.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

public class ReaderStoreUiStorePageBannerViewSwitcher extends ImageSwitcher {

    private ReaderStoreUiStorePageBannerViewAdapter m_adapter;

    public ReaderStoreUiStorePageBannerViewSwitcher(Context context) {
        super(context);
    }

    public ReaderStoreUiStorePageBannerViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ReaderStoreUiStorePageBannerViewAdapter adapter) {
        m_adapter = adapter;
    }

    public ReaderStoreUiStorePageBannerViewAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * The switch happens only when the item exists and its image has loaded, and only then does
     * the adapter's selection move. Otherwise the call changes nothing, so the shown image and
     * getSelection stay in step.
     */
    public void setSelection(int position) {

        ReaderStoreUiStorePageBannerViewAdapter.ReaderStoreUiStorePageBannerViewHandler handler =
                (ReaderStoreUiStorePageBannerViewAdapter.ReaderStoreUiStorePageBannerViewHandler) m_adapter.getItem(position);

        if (handler != null && handler.imageView.getDrawable() != null) {
            setImageDrawable(handler.imageView.getDrawable());
            m_adapter.setSelection(position);
        }

    }

    public void setHeight(int height) {

        getLayoutParams().height = height;

    }

    public int getSelection() {
        return m_adapter.getSelection();
    }

    public String getSelectionProductID() {
        return m_adapter.getSelectionProductID();
    }

}
