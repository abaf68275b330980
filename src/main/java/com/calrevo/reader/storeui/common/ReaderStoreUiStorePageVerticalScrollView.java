package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view of the store page and its popups. Each scroll change is handed on to the
 * listener, which starts and stops the banner slide show.
 */
public class ReaderStoreUiStorePageVerticalScrollView extends ScrollView
{
    public interface ScrollViewListener
    {
        void onScrollChanged(ReaderStoreUiStorePageVerticalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener m_scroll_view_listener = null;

    public ReaderStoreUiStorePageVerticalScrollView(Context context)
    {
        super(context);
    }

    public ReaderStoreUiStorePageVerticalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReaderStoreUiStorePageVerticalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener listener)
    {
        m_scroll_view_listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        if (m_scroll_view_listener != null)
        {
            m_scroll_view_listener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
