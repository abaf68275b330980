/*
 * Shows one store category's products in a grid. It reuses the bookshelf fragment's kept view,
 * context and first-load flag, but has its own layout and click handling, and takes its adapter
 * from the category object. setCategory registers an update listener that puts the category's
 * adapter on the grid, refreshes it and fills in the header. The listener is removed in
 * onDestroyView and added again when the kept view is reused. onDestroyView also releases the
 * category's product list notification and clears the stored handle only when the release
 * succeeds.
 */
package com.calrevo.reader.storeui.common;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrevo.reader.R;

public class CategoryFragment extends BookshelfFragment{

    /**
     * Set by setCategory before the view is created; supplies the grid's adapter, the header text
     * and the product list notification handle.
     */
    private ReaderStoreUiStorePageFullCategory mCategory;
    private ImageButton mCategoryButton;

    /**
     * Must be called before onCreateView, which reads mCategory. The listener added here is
     * removed in onDestroyView and added again when onCreateView reuses the kept view.
     */
    public void setCategory(ReaderStoreUiStorePageFullCategory category) {
        mCategory = category;
        mCategory.registerUpdateListener( mCategoryUpdateListener );
    }

    /**
     * A single listener object, so every register and unregister call in this class refers to the
     * same instance.
     */
    private ReaderStoreUiStorePageFullCategory.FullCategoryUpdateListener mCategoryUpdateListener
            = new ReaderStoreUiStorePageFullCategory.FullCategoryUpdateListener() {
        @Override
        public void onFullCategoryUpdate() {
            Log.e("CategoryFragment","call ReaderStoreUiStorePageFullCategory.FullCategoryUpdateListener");
            // Setting the adapter again makes the grid use the category's current adapter before
            // the refresh. Before onCreateView there is no grid yet; the grid gets the adapter
            // when the transaction's animation ends.
            if (mGridView != null) {
                mGridView.setAdapter(mCategory.getAdapter());
                mCategory.getAdapter().notifyDataSetChanged();
            }

            // The header needs both the product list and the view; before onCreateView, that
            // method sets the header instead.
            if( null != mCategory.getProductList() && mView != null) {
                TextView categoryName = (TextView)mView.findViewById(R.id.category_page_header_textview);
                categoryName.setVisibility(View.VISIBLE);
                categoryName.setText(mCategory.getProductList().name);
            }
        }
    };

    public CategoryFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once; a later call takes the else branch and reuses it.
        if (mView == null) {
            mView = inflater.inflate(R.layout.category_view, container,
                    false);
            // Unlike BookshelfFragment, no adapter is set here; the grid first gets one from the
            // listener or when the first animation ends.
            mGridView = (GridView) mView.findViewById(R.id.category_grid_view);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    /// We don't change view/popup while Popup window is shown
                    if(!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()) {
                        // Cells in this grid are StoreGridViewCellView, not the bookshelf's cell
                        // class.
                        StoreGridViewCellView cellInfo = (StoreGridViewCellView) v;
                        // Because of the tag check, a tap while a detail dialog is still attached
                        // adds no second one. The flag is set only when a dialog will open, so a
                        // cell without a book ID leaves it unchanged.
                        if (null == getFragmentManager().findFragmentByTag("ProductDetail") && null != cellInfo.mBookId) {
                            ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
                            ProductDetailDialogFragment dialog = new ProductDetailDialogFragment();
                            dialog.setBookId(cellInfo.mBookId);
                            // A cell with no product list ID opens the dialog as a library item;
                            // otherwise the list's ID, name and free flag are passed along.
                            if (null == cellInfo.mProductListId) {
                                dialog.mActionSource = "Library Popup";
                                dialog.mPopupActionSource = "Library";
                            } else {
                                dialog.mProductListId = cellInfo.mProductListId;
                                dialog.mProductListName = cellInfo.mProductListName;
                                dialog.mIsFreeCategory = cellInfo.mIsFreeCategory;
                                dialog.mActionSource = "Store Popup";
                                dialog.mPopupActionSource = "Long Curated List";
                            }
                            getFragmentManager().beginTransaction().add(dialog, "ProductDetail").commit();

                            // Force completion of previous commit, to guarantee the dialog is shown
                            getFragmentManager().executePendingTransactions();
                        }
                    }
                }
            });
            // Set reading level button
            mCategoryButton = (ImageButton) mView.findViewById(R.id.category_reading_level_btn);
            mCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReadingLevelPopup();
                }
            });

            // The header starts hidden and shows the list name at once if the category already has
            // a product list; otherwise the update listener shows it later.
            mView.findViewById(R.id.category_page_header_textview).setVisibility(View.GONE);
            if( null != mCategory.getProductList() ) {
                TextView categoryName =
                        (TextView)mView.findViewById(R.id.category_page_header_textview);
                categoryName.setVisibility(View.VISIBLE);
                categoryName.setText(mCategory.getProductList().name);
            }
        } else {
            // Restores the listener that onDestroyView removed; the first registration happens in
            // setCategory.
            mCategory.registerUpdateListener( mCategoryUpdateListener );
        }

        return mView;
    }

    private void showReadingLevelPopup() {
        if(!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()) {
            ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
            ReaderStoreUiStorePageReadingLevelPopupDialog popup =
                    new ReaderStoreUiStorePageReadingLevelPopupDialog();
            popup.setRefView(mCategoryButton);
            popup.show(getFragmentManager(), getTag());
        }
    }

    @Override
    protected void onTransactionAnimationEnded(){
        // Does not call the superclass version, which refreshes mAdapter; this class's
        // onCreateView never sets mAdapter. Instead, the category's adapter is put on the grid at
        // the first animation end.
        if( mFirstTimeLoad ) {
            mGridView.setAdapter(mCategory.getAdapter());
            mCategory.getAdapter().notifyDataSetChanged();
            mFirstTimeLoad = false;
        }
    }

    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listener first stops updates from reaching the view until a later
        // onCreateView adds it back.
        mCategory.unregisterUpdateListener( mCategoryUpdateListener );

        // Runs only while a handle is held. The handle is cleared only on a successful release, so
        // after a failure the next onDestroyView tries again with the same handle.
        if( null != mCategory.getProductList()
                && mCategory.getHandle() != null ) {
            ReaderStoreUiBackEnd reader_backend = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd();

            reader_backend.unregisterProductListChangedNotification(
                    mCategory.getProductList().curatedProductListId,
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                        @Override
                        public void call(UnityInteropError error) {
                            if( null != error ) {
                                Log.e("CategoryFragment","Failed to " +
                                        "unregisterProductListChangedNotification");
                            } else {
                                mCategory.setHandle(null);
                            }
                        }
                    },
                    mCategory.getHandle(),
                    false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // mView must exist, so onCreateView must have run; the grid is looked up again from the
        // kept view and each of its cells is cleaned up.
        GridView gridView = (GridView) mView.findViewById(R.id.category_grid_view);
        for (int n = 0; n < gridView.getChildCount(); n++) {
            // Get  the child view at index position
            StoreGridViewCellView cellInfo = (StoreGridViewCellView)gridView.getChildAt(n);
            if (cellInfo != null) {
                cellInfo.cleanUp();
            }
        }

    }
}
