/*
 * Shows the bookshelf grid. The first onCreateView inflates the layout, builds the adapter, which
 * starts the back end registration through its data handler, and wires the taps; later calls
 * return the kept view. Tapping the trailing more cell switches to the store, tapping a book cell
 * opens a product detail dialog, and the menu button opens the collection popup. The dialog and
 * the popup are opened only while the activity's popup flag is clear, and opening one sets it. The
 * grid is refreshed once, when the first transaction animation ends.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.calrevo.reader.R;

public class BookshelfFragment extends ReaderFragment{

    View mView;
    Context mContext;
    GridView mGridView;
    View mPopupView;
    BookshelfPageGridViewAdapter mAdapter;
    /**
     * True from construction until the first animation end refreshes the grid; CategoryFragment
     * shares this flag but overrides that refresh.
     */
    boolean mFirstTimeLoad;

    public BookshelfFragment() {
        mFirstTimeLoad = true;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every handler casts this to ReaderStoreUiMainActivity, so the fragment must be attached
        // to that activity.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built on the first call only and kept in mView, so later calls get the same
        // grid, adapter and listeners.
        if (mView == null) {
            Log.d(getTag(),"allocating the view again");
            mView = inflater.inflate(R.layout.bookshelf_view, container,
                    false);
            mGridView = (GridView) mView.findViewById(R.id.bookshelf_grid_view);
            for (int n = 0 ; n < mGridView.getChildCount() ; n++){
                // Get  the child view at index position
                BookshelfGridViewCellView cellInfo = (BookshelfGridViewCellView)mGridView.getChildAt(n);
                if (cellInfo != null) {
                    cellInfo.cleanUp();
                }
            }
            // Building the adapter builds its data handler, which registers with the back end at
            // once and casts this context to ReaderStoreUiMainActivity.
            BookshelfPageGridViewAdapter adapter = new BookshelfPageGridViewAdapter(mView.getContext());
            mGridView.setAdapter(adapter);
            mAdapter = adapter;

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    /// We don't change view/popup while Popup window is shown
                    if(!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()) {
                        // the "more" cell switches to the store, all other cells are books
                        if(mAdapter.getItemViewType(position) == mAdapter.TYPE_MORE_CELL)
                            ((ReaderStoreUiMainActivity)mContext).getTopBarFragment().switchToStore();
                        else
                        {
                            ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
                            // The cast assumes every non-more cell is a BookshelfGridViewCellView.
                            // A cell with no book ID yet opens nothing and clears the flag set
                            // just above, so later taps still work.
                            BookshelfGridViewCellView cellInfo = (BookshelfGridViewCellView) v;
                            if (null != cellInfo && null != cellInfo.mBookId) {
                                ProductDetailDialogFragment dialog = new ProductDetailDialogFragment();
                                dialog.setBookId(cellInfo.mBookId);
                                dialog.mActionSource = "Library Popup";
                                dialog.mPopupActionSource = "Library";
                                // Added under the tag ProductDetail, the same tag CategoryFragment
                                // looks up before adding another dialog.
                                getFragmentManager().beginTransaction().add(dialog, "ProductDetail").commit();
                                // Force completion of previous commit, to guarantee the dialog is shown
                                getFragmentManager().executePendingTransactions();
                            } else {
                                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
                            }
                        }
                    }
                }
            });

            // Set menu button
            ImageButton btn = (ImageButton) mView.findViewById(R.id.bookshelf_menu_btn);
            // Kept as the popup's reference view, which positions the popup and supplies the
            // activity in its onDismiss.
            mPopupView = btn;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup();
                }
            });
        }

        return mView;
    }
    
    private void showPopup() {
        // The flag is set here and cleared by the popup's onDismiss, so this button does nothing
        // while any popup holds it.
        if(!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()) {
            ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
            BookshelfMenuPopupView popup = new BookshelfMenuPopupView();
            // Both lists are the handler's own objects; the ID and the name at the same index make
            // one button.
            popup.setCategories(mAdapter.mDataHandler.mDisplayCollectionIDs, mAdapter.mDataHandler.mDisplayCollectionNames);
            popup.setRefView(mPopupView);
            popup.setBackEndDataHandler(mAdapter.mDataHandler);
            popup.show(getFragmentManager(), getTag());
        }
    }

    @Override
    protected void onTransactionAnimationEnded() {
        super.onTransactionAnimationEnded();

        Log.d("BookshelfFragment","Animation ended!!");

        // Refreshes once, after the entering animation, so the grid redraws with whatever the
        // handler has loaded by then; later animation ends do nothing here.
        if( mFirstTimeLoad ) {
            mAdapter.notifyDataSetChanged();
            mFirstTimeLoad = false;
        }
    }
}
