/*
 * Keeps the scroll indicator of a scroll view away from the rounded corners of the product detail
 * dialog background. Each constructor sets the inset to twice the corner radius, and
 * computeVerticalScrollOffset clamps the reported offset by that inset at both ends.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.calrevo.reader.R;

public class ProductDetailDialogScrollView extends ScrollView 
{
    /**
     * Inset in pixels at each end of the scroll track. A corner radius of 8 px gives 16.
     */
    int mScrollOffset = 0;
    
    public ProductDetailDialogScrollView(Context context)
    {
        super(context);
        mScrollOffset = context.getResources().getDimensionPixelSize(R.dimen.product_detail_dialog_background_corner_radius) * 2;
    }   

    public ProductDetailDialogScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mScrollOffset = context.getResources().getDimensionPixelSize(R.dimen.product_detail_dialog_background_corner_radius) * 2;
    }

    public ProductDetailDialogScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mScrollOffset = context.getResources().getDimensionPixelSize(R.dimen.product_detail_dialog_background_corner_radius) * 2;
    }
    
    @Override
    protected int computeVerticalScrollOffset()
    {
        int scrollOffset = super.computeVerticalScrollOffset();
        
        // The lower clamp comes first. With an inset of 16, range 1000 and extent 400, an offset
        // of 5 reports 16 and an offset of 595 reports 584.
        if(scrollOffset < mScrollOffset)
        {
            scrollOffset = mScrollOffset;
        }
        
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        
        // Applied after the lower clamp, so when range minus extent is under twice the inset, this
        // bound wins and the result can fall below the inset or go negative.
        if(scrollOffset > range - extent - mScrollOffset)
        {
            scrollOffset = range - extent - mScrollOffset;
        }
        
        return scrollOffset;
    }
    
    @Override
    protected int computeVerticalScrollRange()
    {
        // Returns the base class range unchanged.
        int scrollRange = super.computeVerticalScrollRange();
        
        return scrollRange;
    }
}
