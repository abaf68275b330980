/*
 * Supplies the bookshelf grid's cells from the data handler it creates: one cell per owned or
 * downloaded book, then one per sample product, then a final more cell. The count is therefore the
 * handler's total plus one, and it is one before any list arrives. Book cells are bound through
 * setupView on both new and recycled views, while the more cell is inflated once and then reused
 * as it is. The handler calls notifyDataSetChanged on this adapter when lists arrive.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrevo.reader.R;

public class BookshelfPageGridViewAdapter extends BaseAdapter {

    private Context mContext;

    BookshelfBackEndDataHandler mDataHandler;
    public final int TYPE_BOOK_CELL = 0;
    public final int TYPE_MORE_CELL = 1;

    public BookshelfPageGridViewAdapter(Context c ) {
        mContext = c;
        // Passing this lets the handler call notifyDataSetChanged; registration with the back end
        // starts inside this call.
        mDataHandler = new BookshelfBackEndDataHandler(mContext,this);
    }

    public int getCount() {

        return (null != mDataHandler)
                ?  mDataHandler.getTotalCount() + 1
                : 1;    // as unity data retrieve is taking time, the library view should show "more" cell at least
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    public int getViewTypeCount() {

        // Two types keep recycled views apart, so getView can reuse a convertView without checking
        // which layout it came from.
        return 2;
    }

    public int getItemViewType(int position) {
        // With 3 books and 2 samples, positions 0 to 4 are book cells and 5 is the more cell; with
        // no list, position 0 is the only cell and it is the more cell.
        return (null != mDataHandler && position < mDataHandler.getTotalCount()) ? TYPE_BOOK_CELL : TYPE_MORE_CELL;
    }


    // create or recycle the view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if(getItemViewType(position) == TYPE_MORE_CELL) {
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.bookshelf_more_item_view, parent, false);
            } else {
                view = convertView;
            }
        } else {
            if (null == convertView) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bookshelf_item_view, parent, false);

                // setup the new view
                setupView( view, position );
            } else {
                view = convertView;
                // rebind the recycled view to the item at this position
                setupView( view, position );
            }
        }
        return view;
    }

    private void setupView(View view, int position) {
        Log.e("BookshelfPageGridViewAdapter", "view recycled for position = " + position);

        BookshelfGridViewCellView cellView = (BookshelfGridViewCellView)view;
        // The cell is cleaned up before the new registration, so a recycled view drops its
        // previous item first.
        cellView.cleanUp();

        // Reached only when a list exists. Owned books come first: with 3 owned, position 4 maps
        // to sample index 1.
        if(position < mDataHandler.mLibraryList.ownedAndDownloadedBookIds.length) {
            cellView.registerBookChangedNotification(mDataHandler.getBookIdAtPosition(position));
        } else {
            cellView.registerProductChangedNotification(mDataHandler.getProductIdAtPosition(position - mDataHandler.mLibraryList.ownedAndDownloadedBookIds.length));
        }
        cellView.mActionSource = "Library";
    }
}
