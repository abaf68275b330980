/*
 * Backs an expandable list of stored books in which each group row shows a book's name, thumbnail,
 * size-and-state line and delete and resume/pause buttons, and each child row shows one
 * description string. getChildrenCount rebuilds a group's strings through LoadChildStrings, and
 * getChildView reads them back by group position, so that entry must exist before children are
 * drawn. getGroupView binds a row and calls updateResumeButton, which sets each button's tag that
 * onClick parses for action and position. Row holders are also filed by book id so updateProgress
 * can move a visible row's progress bar without rebinding it.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.MediaState;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountStorageBooksAdapter extends BaseExpandableListAdapter
        implements OnClickListener
{

    /**
     * Cast to Activity when inflating rows, and to ReaderStoreUiMainActivity when building each
     * row's image loader, so the context must be that activity.
     */
    private Context mContext = null;

    private ArrayList<AccountStorageBookData> books = null;
    /**
     * Description strings keyed by group position; both the child count and each child's text come
     * from the list stored here.
     */
    private Map<Integer, ArrayList<String>> mBookDescStringsMap = null; 
    
    /**
     * Book id to the holder of the row currently showing that book, read by updateProgress.
     */
    private Map<String, ParentRowHolder> mBookRowholdersMap;

    private int mParentLayoutResourceId, mChildLayoutResourceId;

    public AccountStorageBooksAdapter(Context context,
            int parent_layout_resource_id, int child_layout_resource_id,
            ArrayList<AccountStorageBookData> books) 
    {
        this.mParentLayoutResourceId = parent_layout_resource_id;
        this.mChildLayoutResourceId = child_layout_resource_id;
        this.mContext = context;
        this.books = books;
        
        mBookDescStringsMap = new HashMap< Integer, ArrayList<String> >();
        mBookRowholdersMap = new HashMap< String, ParentRowHolder >();
        
        return;
    }

    /**
     * Holder of the row most recently bound by getGroupView; updateResumeButton sets button and
     * description state through this field, so it must run after getGroupView has assigned it for
     * that row.
     */
    ParentRowHolder p_row_holder; 
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {
        View parent_view = convertView;
         
        p_row_holder = null;
        
        // A new row is inflated and its views looked up once into a holder kept in the view's tag;
        // a recycled row takes its holder back from the tag.
        if (parent_view == null)
        {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            parent_view = inflater.inflate(mParentLayoutResourceId, parent,
                    false);

            p_row_holder = new ParentRowHolder();
            // Set only when the row is first inflated, so a recycled row may carry another
            // position here; it is read only for logging.
            p_row_holder.index = groupPosition;
            
            p_row_holder.image_view = (ImageView) parent_view.findViewById(R.id.book_image);
            p_row_holder.placeholder_image_view = (ImageView) parent_view.findViewById(R.id.book_image_placeholder);
            p_row_holder.text_view_name = (TextView) parent_view.findViewById(R.id.book_name);
            p_row_holder.text_view_desc = (TextView) parent_view.findViewById(R.id.book_desc);
            p_row_holder.image_load_spinner = (ProgressBar) parent_view.findViewById(R.id.account_storage_image_spinner);

            p_row_holder.delete_button = (Button) parent_view.findViewById(R.id.button_delete);
            p_row_holder.resume_button = (ProgressBarButton) parent_view.findViewById(R.id.button_resume);

            // Both buttons share this adapter as listener; onClick tells them apart by their tags.
            p_row_holder.delete_button.setOnClickListener(this);
            p_row_holder.resume_button.setOnClickListener(this);

            parent_view.setTag(p_row_holder);
            
            int cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.account_storage_icon_corner_radius);
            
            // Built once per inflated row and kept in the holder, so a recycled row reuses this
            // loader with the next book's URL.
            p_row_holder.mImageLoader = new ImageLoader(((ReaderStoreUiMainActivity) mContext).getImageLoader(), mContext.getResources(), 
                    p_row_holder.image_view, p_row_holder.placeholder_image_view, null, p_row_holder.image_load_spinner, 
                    cornerRadius,  
                    ImageLoader.ImageSize.ImageSizeNormal, 
                    R.drawable.store_item_thumbnail_placeholder, 
                    R.drawable.store_item_thumbnail_failure );

        }
        else
        {            
            p_row_holder = (ParentRowHolder) parent_view.getTag();
        }

        // When the book data is null, name, image, buttons and description keep whatever a
        // recycled row showed before.
        ReaderStoreUiBackEndDataType.RDBook thisBook = books.get(groupPosition).GetData();

        if (thisBook != null)
        {   
            p_row_holder.text_view_name.setText(thisBook.name);
           
            p_row_holder.mImageLoader.setImageUrl(thisBook.smallThumbnailUrl);

            updateResumeButton (groupPosition, parent_view, books.get(groupPosition).GetDownloadProgress() );
        }
        else
        {
            Log.d("AccountStorageBooksAdapter", "Book Data Null");
        }
        
        // For group 3 this gives "delete_button_3", whose third underscore-separated part is the
        // index onClick parses.
        p_row_holder.delete_button.setTag( "delete_button_" + groupPosition );
        
        // Removing by value drops the entry left over from the book this recycled holder showed
        // before, so each holder stays filed under one book id, then under the current one.
        mBookRowholdersMap.values().remove(p_row_holder);
        mBookRowholdersMap.put(books.get(groupPosition).getId(), p_row_holder);
             
        return parent_view;
    }
    
    /**
     * Builds a group's child strings: with an installed revision, "Revision <revision>
     * <MM/dd/yyyy>" plus release notes when present; without one, "Revision loading.. Release Date
     * loading..". Runs on every getChildrenCount call, so the children follow the current
     * revision.
     */
    public void LoadChildStrings(AccountStorageBookData book, int groupPosition)
    {
        
        float sizeInMb = 0;
        String thisState = "Book status waiting";

        String revision = "loading..";
        String releaseDateString = "Release Date loading..";
        String releaseNote = null;
        
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        
        if (book.GetInstalledRevision() != null)
        {
            ReaderStoreUiBackEndDataType.RDRevision rev = book.GetInstalledRevision();
            sizeInMb = rev.sizeOfInstalledZip/(1024*1024);
            revision = rev.revisionString;
            releaseDateString = df.format(rev.releaseDate);
            releaseNote = rev.releaseNotes;
        }
        
        String strBookStateAndSize = null;
        
        strBookStateAndSize = String.format("%s MB - %s", sizeInMb, thisState);
        
        String str_revision_and_date = String.format("Revision %s %s", revision, releaseDateString);
 
        ArrayList<String> BookDescStrings = new ArrayList<String>();
        
        // The revision line is always added, so each group has one child, or two when release
        // notes exist.
        BookDescStrings.add(str_revision_and_date);

        if (releaseNote != null)
        {
            BookDescStrings.add(releaseNote);
        }
                
        // Replaces any earlier list for this position.
        mBookDescStringsMap.put(groupPosition, BookDescStrings);
    }
    
    /**
     * Returns "<size> MB - <state>" from the installed revision, or the installing one if none is
     * installed; a null state gives "Book status waiting". For a size of 12,582,912 bytes and
     * state "Installed" this yields "12.0 MB - Installed". Returns null when the book has neither
     * revision.
     */
    public String updateBookState(AccountStorageBookData book, String state, int groupPosition) {
        
        String thisState = "Book status waiting";
        String str_size_and_state = null;
        
        float size = 0;
        ReaderStoreUiBackEndDataType.RDRevision rev = null;
        
        if (book.GetInstalledRevision() != null)
        {
            rev = book.GetInstalledRevision();
        }
        else if (book.GetInstallingRevision() != null)
        {
            rev = book.GetInstallingRevision();
        }
        
        if (rev != null)
        {
            size = rev.sizeOfInstalledZip/(1024*1024);
            
            if (state != null)
            {
                thisState = state;
            }
        
            str_size_and_state = String.format("%s MB - %s", size, thisState);
        }
        
        return str_size_and_state;
    }

    /**
     * Views of one group row, kept in its tag.
     */
    static class ParentRowHolder
    {
        TextView text_view_name, text_view_desc;
        ImageView image_view;
        ImageView placeholder_image_view;
        Button delete_button;
        ProgressBarButton resume_button;
        ProgressBar image_load_spinner;
        int index; 
        ImageLoader mImageLoader;
    }

    /**
     * Views of one child row, kept in its tag.
     */
    static class ChildRowHolder
    {
        ImageView divider_view;
        TextView text_view_desc;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        View child_view = convertView;
       
        ChildRowHolder row_holder;

        if (child_view == null)
        {
            child_view = inflater.inflate(mChildLayoutResourceId, null);

            row_holder = new ChildRowHolder();

            row_holder.text_view_desc = (TextView) child_view
                    .findViewById(R.id.book_desc);
            
            row_holder.divider_view = (ImageView) child_view
                    .findViewById(R.id.child_list_divider);
                        
            child_view.setTag(row_holder);

        }
        else
        {
            row_holder = (ChildRowHolder) child_view.getTag();
        }

        ReaderStoreUiBackEndDataType.RDBook thisBook = books.get(groupPosition).GetData();
        
        // Writes a default short description into the book data object itself, so other readers of
        // that object see it.
        if (thisBook != null && thisBook.shortDescription == null)
        {
            thisBook.shortDescription = "Description for book: " + thisBook.name;
        }
        
        // Assumes getChildrenCount already filled this group's entry; a missing entry throws here.
        row_holder.text_view_desc.setText(mBookDescStringsMap.get(groupPosition).get(childPosition));
 
        int lastPosition = mBookDescStringsMap.get(groupPosition).size() - 1;

        // The divider shows only under the last child: with two strings, child 0 hides it and
        // child 1 shows it. INVISIBLE keeps its space, so rows stay the same height.
        if (childPosition < lastPosition)
        {
            row_holder.divider_view.setVisibility(View.INVISIBLE);
        }
        else
        {
            row_holder.divider_view.setVisibility(View.VISIBLE);
        }
        
        return child_view;
    }
    
    @Override
    public void onClick(View v)
    {
        Log.d("AccountStorageBooksAdapter", " Button clicked");
        // Tags have the form set in getGroupView and updateResumeButton.
        String button_tag = (String) v.getTag();
        Log.d("AccountStorageBooksAdapter", " Button tag: " + button_tag);        
        
        // Tags have the form "<action>_button_<groupPosition>"
        int groupPosition = Integer.parseInt(button_tag.split("_")[2]);
        
        // For "pause_button_4" the split gives pause, button and 4, selecting the book at group 4;
        // the action is then chosen by substring.
        AccountStorageBookData book = books.get(groupPosition);
   
        if (button_tag.contains("delete_button"))
        {
            Log.d ("AccountStorageBooksAdapter", "Delete button clicked for book: " + book.GetData().name );
            book.Delete();
        }
        else if (button_tag.contains("resume_button"))
        {
            Log.d ("AccountStorageBooksAdapter", "Resume button clicked for book: " + book.GetData().name );
            book.ResumeDownload();
        }
        else if (button_tag.contains("pause_button"))
        {
            Log.d ("AccountStorageBooksAdapter", "Pause button clicked for book: " + books.get(groupPosition).GetData().name );
            book.PauseDownload();
        }
    }
    
    /**
     * No child or group objects are exposed; rows are drawn only from the adapter's own lists.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Rebuilds this group's strings on every count request, so the description reflects the
        // book's current revision.
        LoadChildStrings (books.get(groupPosition), groupPosition);
        return mBookDescStringsMap.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return null;
    }

    @Override
    public int getGroupCount()
    {
        // The list is held by reference, so the caller's additions or removals change the group
        // count.
        return books.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        // All ids are 0, so ids are reported unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Maps the relevant revision's media state to button and description state. DOWNLOADING, for
     * example, gives a visible, enabled "Pause" button tagged "pause_button_<index>", a disabled
     * delete button and "<size> MB - Downloading". A state outside the four branches keeps the
     * defaults: hidden "Resume" button and a null state, which updateBookState shows as "Book
     * status waiting".
     */
    public void updateResumeButton(int index, View parent_view, int progress)
    {
        ParentRowHolder row_holder = null;

        if ( parent_view != null )
        {   
            row_holder = (ParentRowHolder) parent_view.getTag();
        }
        else
        {
            Log.d("AccountStorageBooksAdapter", "ParentRow tag null");
        }
        
        Log.d("AccountStorageBooksAdapter", "updating Resume Button for index: " + row_holder.index);

        int resume_button_visibility = View.INVISIBLE;
        boolean resume_button_enabled = true;
        boolean delete_button_enabled = true;
        String resume_button_text = "Resume";
        String resume_button_tag = "resume_button_" + index;
        
        // GetRelevantRevision must return a revision here; its media state picks the branch.
        ReaderStoreUiBackEndDataType.MediaState download_state = books.get(index).GetRelevantRevision().mediaState;
        
        String book_state = null;
        
        if ((download_state == MediaState.NOT_DOWNLOADED) ||
                (download_state == MediaState.PARTIALLY_DOWNLOADED))
        {
            book_state = "Download Paused";            
            resume_button_visibility = View.VISIBLE;
            resume_button_enabled = true;
            delete_button_enabled = true;
            resume_button_text = "Resume";
            resume_button_tag = "resume_button_" + index;            
        }
        else if ((download_state == MediaState.DOWNLOAD_WAITING) ||
                (download_state == MediaState.DOWNLOADING))
        {
            book_state = "Downloading";            
            resume_button_visibility = View.VISIBLE;
            resume_button_enabled = true;
            delete_button_enabled = false;
            resume_button_text = "Pause";
            resume_button_tag = "pause_button_" + index;
        }             
        else if (download_state == MediaState.INSTALLING)
        {
            // Installing keeps the "Downloading" state text but disables both buttons and labels
            // the resume button "Installing".
            book_state = "Downloading";            
            resume_button_visibility = View.VISIBLE;
            resume_button_enabled = false;
            delete_button_enabled = false;
            resume_button_text = "Installing";
            resume_button_tag = "resume_button_" + index;
        }
        else if (download_state == MediaState.INSTALLED)
        {
            // Once installed the resume button is hidden, while delete stays enabled.
            book_state = "Installed"; 
            resume_button_visibility = View.INVISIBLE;
            resume_button_enabled = true;
            delete_button_enabled = true;
            resume_button_text = "Resume";
            resume_button_tag = "resume_button_" + index;
        }
                
        // set the fetched values in view.
        p_row_holder.resume_button.setVisibility(resume_button_visibility);
        p_row_holder.resume_button.setEnabled(resume_button_enabled);
        p_row_holder.resume_button.setTag(resume_button_tag);
        p_row_holder.resume_button.setText(resume_button_text);
        p_row_holder.delete_button.setEnabled(delete_button_enabled);
        p_row_holder.resume_button.setVisibility(resume_button_visibility);
        // The progress bar lives inside the resume button, so it is hidden whenever that button
        // is.
        p_row_holder.resume_button.getProgressBar().setProgress(progress);
        
        // A null description, when the book has no installed or installing revision, leaves the
        // row's previous text in place.
        String desc = updateBookState(books.get(index), book_state, index);
   
        if (desc != null)
        {
            p_row_holder.text_view_desc.setText(desc);
        }
        
        return;
    }

    /**
     * Sets only the progress bar of the row filed under this book id; button state and tags change
     * only when getGroupView rebinds the row. A book with no bound row is logged and skipped.
     */
    public void updateProgress (String book_id, int progress)
    {
        ParentRowHolder row_holder = mBookRowholdersMap.get(book_id);
 
        if (row_holder!=null)
        {
            if (row_holder.resume_button!=null)
            {
                row_holder.resume_button.getProgressBar().setProgress(progress);
            }
            else
            {
                Log.d("AccountStorageBooksAdapter", "progress_bar null");
            }
        }
        else
        {
            Log.d("AccountStorageBooksAdapter", "row_holder null");
        }
    }
        
}
