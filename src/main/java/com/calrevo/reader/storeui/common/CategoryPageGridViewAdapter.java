/*
 * Supplies the grid cells for a category page. The cell count comes from the category's product id
 * list, and each cell is inflated once from the store item layout, then reused and filled in by
 * the inherited setupView.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrevo.reader.R;

public class CategoryPageGridViewAdapter extends StorePageListViewAdapter {

    public CategoryPageGridViewAdapter(Context c, ReaderStoreUiStorePageFullCategory category)
    {
        super(c, category);
    }

    @Override
    public int getCount() {
        // A missing product list gives zero cells instead of a null dereference.
        return mCategory.getProductList() == null
                ? 0
                : mCategory.getProductList().productIds.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View oneCellView = null;

        if(convertView == null) {
            oneCellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_item_view, parent, false);

            setupView(oneCellView, position, "Long Curated List");
        }
        else {
            oneCellView = convertView;
            setupView(oneCellView, position, "Long Curated List");
        }

        return oneCellView;
    }

}
