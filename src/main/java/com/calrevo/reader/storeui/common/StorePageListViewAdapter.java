/*
 * Shows a feature category's products as one row of cells: a padding cell at each end, one book
 * cell per product id, and a "more" cell, or an "empty" cell when there are no ids, just before
 * the trailing padding. getCount and getItemViewType both derive their layout from the length of
 * productIds. getView inflates one layout per cell type and binds book cells through setupView,
 * which subtracts one from the position to skip the leading padding. A tap on the more cell builds
 * a full category and hands it to the listener from setShowFullCategoryListener. A tap on the
 * empty cell calls the reading-level popup listener.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrevo.reader.R;

public class StorePageListViewAdapter extends BaseAdapter {
	/**
	 * These four type values must stay within 0 to getViewTypeCount() minus one, because the list
	 * uses them to pick which recycled views it hands back.
	 */
	private final int TYPE_PADDING_CELL = 0;
	private final int TYPE_BOOK_CELL = 1;
	private final int TYPE_MORE_CELL = 2;
	private final int TYPE_EMPTY_CELL = 3;
	
	protected Context mContext;
	protected ReaderStoreUiStorePageFeatureCategory mCategory;
	private ShowFullCategoryListener mShowFullCategoryListener = null;
	private ShowReadingLevelPopupListener mShowReadingLevelPopupListener = null;
		
	/**
	 * -1 means no cell is selected, and setting a new value redraws the row.
	 */
	private int mSelectedPos = -1;
	
	public StorePageListViewAdapter(Context context, ReaderStoreUiStorePageFeatureCategory category) {
		mContext = context;
		mCategory = category;
		this.notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int pos) {
		mSelectedPos = pos;
        notifyDataSetChanged();
    }
	
	public int getSelectedPosition() {
		return mSelectedPos;
	}
	
	@Override
	public int getCount() {
		// With 5 ids this gives 8 cells: padding at 0, books at 1 to 5, more at 6 and padding at
		// 7. With 0 ids it gives 3 cells: padding, empty, padding. A null product list gives 0
		// cells, so the list never asks for a type or view.
		return mCategory.getProductList() == null ? 0 : (mCategory.getProductList().productIds.length + 3);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		// padding at both ends, the "more" (or "empty") cell right before the trailing padding
		if (position == 0 || position == (mCategory.getProductList().productIds.length + 2))
			return TYPE_PADDING_CELL;
		else if (position == (mCategory.getProductList().productIds.length + 1))
			return mCategory.getProductList().productIds.length == 0 ? TYPE_EMPTY_CELL : TYPE_MORE_CELL;
		else
			return TYPE_BOOK_CELL;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        View categoryItemView = null;
        int      nType = getItemViewType(position);
        // Book cells start at position 1, so position 1 maps to productIds[0].
        int      nPos = position - 1;

		if (convertView == null) {
			if (nType == TYPE_PADDING_CELL) {
				categoryItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_padding_item_view, parent, false);
				
			} else if (nType == TYPE_MORE_CELL) {
				categoryItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_more_item_view, parent, false);
				View moreView = categoryItemView.findViewById(R.id.store_more_item_image);
				moreView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {		
						ReaderStoreUiStorePageFullCategory fullCategory = ReaderStoreUiStorePageUtils.getFullCategoryFromFeatureCategory(mContext, mCategory);
						onShowFullCategory(fullCategory);
					}
				});
				
			} else if (nType == TYPE_EMPTY_CELL) {
				categoryItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_empty_item_view, parent, false);
				View emptyView = categoryItemView.findViewById(R.id.store_empty_item_image);
				emptyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mShowReadingLevelPopupListener.onShowReadingLevelPopup();
					}
				});
				
			} else {
                categoryItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_item_view, parent, false);
                setupView(categoryItemView, nPos, "Short Curated List");
			}
		} else {
            // getViewTypeCount lets the list return only a view of the same type here. Only book
            // cells are rebound, because the more and empty listeners read mCategory at click time
            // rather than at bind time.
            categoryItemView = convertView;
            if (nType == TYPE_BOOK_CELL)
                setupView(categoryItemView, nPos, "Short Curated List");
		}

		return categoryItemView;
	}
	
	protected void setupView(View v, int position, String actionSource){
    	// The store_item_view layout must inflate to a StoreGridViewCellView, or this cast throws.
    	StoreGridViewCellView view = (StoreGridViewCellView) v;
    	// cleanUp runs before the new registration, so a recycled cell is reset before it is bound
    	// to the product at this index.
    	view.cleanUp();
    	view.registerProductChangedNotification(mCategory.getProductList().productIds[position]);
        view.mProductListId = mCategory.getProductList().curatedProductListId;
    	view.mProductListName = mCategory.getProductList().name;
    	view.mIsFreeCategory = mCategory.getProductList().isFreeCategory;
    	view.mActionSource = actionSource;
	}
	
	public static interface ShowFullCategoryListener {
		public void onShowFullCategory(ReaderStoreUiStorePageFullCategory fullcategory);
	}
	
	public static interface ShowReadingLevelPopupListener {
		public void onShowReadingLevelPopup();
	}
	
	public void setShowFullCategoryListener(ShowFullCategoryListener listener) {
		this.mShowFullCategoryListener = listener;
	}
	
	public void setShowReadingLevelPopupListener(ShowReadingLevelPopupListener listener) {
		this.mShowReadingLevelPopupListener = listener;
	}
		
	/**
	 * The full category is forwarded only when a listener has been set. Otherwise the call just
	 * logs.
	 */
	private void onShowFullCategory(ReaderStoreUiStorePageFullCategory fullcategory) {
		Log.e("test", "call onShowFullCategory");
		if(this.mShowFullCategoryListener != null) {
	           this.mShowFullCategoryListener.onShowFullCategory(fullcategory);
	    } else {
	    	Log.e("test", "mShowFullCategoryListener is null");
	    }
	}
	
	private boolean categoryHasAssociatedFullCategory() {
		// This is true only when a product list exists and it names an associated product list id.
		return (mCategory.getProductList() != null) && (mCategory.getProductList().associatedProductListId != null);
	}
	
}
