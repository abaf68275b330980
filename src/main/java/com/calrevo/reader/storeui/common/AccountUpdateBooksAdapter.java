/*
 * Binds a list of account books to an expandable list. Each book gets one group row with its
 * thumbnail, its name, a size-and-state line and an update button that also shows download
 * progress, and one child row per line of revision details. getGroupView inflates or recycles a
 * row, stores its holder in the shared p_row_holder field and calls updateUpdateButton. That
 * method sets the button from that field and has loadChildStrings cache the child lines by group
 * position. getChildrenCount and getChildView read that cache, while onClick reads the group index
 * back from the button tag and updateProgress reaches a bound row through the book-id map.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountUpdateBooksAdapter extends BaseExpandableListAdapter
        implements View.OnClickListener {
	/**
	 * Book id to the holder of the row now showing that book; filled in getGroupView and read by
	 * updateProgress.
	 */
	private Map<String, ParentRowHolder> mBookRowholdersMap;
	private ArrayList<AccountStorageBookData> books = null;
	/**
	 * Child lines per group position, rebuilt by loadChildStrings each time a group row is bound;
	 * keyed by position, so it follows the order of books.
	 */
	private Map<Integer, ArrayList<String>> mBookDescStringsMap = null;
	private int mParentLayoutResourceId;
	private int mChildLayoutResourceId;
	private Context mContext;

	public AccountUpdateBooksAdapter(Context context, int parentLayoutResourceId,
			int childLayoutResourceId, ArrayList<AccountStorageBookData> books) {
		mParentLayoutResourceId = parentLayoutResourceId;
		mChildLayoutResourceId = childLayoutResourceId;
		mContext = context;
		this.books = books;
		mBookDescStringsMap = new HashMap<Integer, ArrayList<String>>();
		
        mBookRowholdersMap = new HashMap<String, ParentRowHolder>();
	}

	/**
	 * Holder of the group row bound most recently; getGroupView sets it before calling
	 * updateUpdateButton, which writes to it rather than to its parent_view argument.
	 */
	ParentRowHolder p_row_holder;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View parent_view = convertView;

		p_row_holder = null;

		// A new row gets its holder, listener and image loader once; a recycled row reuses the
		// holder kept in its tag.
		if (parent_view == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			parent_view = inflater.inflate(mParentLayoutResourceId, parent,
					false);

			p_row_holder = new ParentRowHolder();
			p_row_holder.index = groupPosition;

			p_row_holder.image_view = (ImageView) parent_view
					.findViewById(R.id.book_image);
			p_row_holder.placeholder_image_view = (ImageView) parent_view.findViewById(R.id.book_image_placeholder);
			p_row_holder.text_view_name = (TextView) parent_view
					.findViewById(R.id.book_name);
			p_row_holder.text_view_desc = (TextView) parent_view
					.findViewById(R.id.book_desc);
			p_row_holder.image_spinner = (ProgressBar) parent_view.findViewById(R.id.account_update_image_spinner);
			p_row_holder.update_button = (ProgressBarButton) parent_view
					.findViewById(R.id.button_update);
			// Every update button shares this adapter as listener; onClick tells rows apart by the
			// tag that updateUpdateButton sets.
			p_row_holder.update_button.setOnClickListener(this);
			parent_view.setTag(p_row_holder);
			int cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.account_storage_icon_corner_radius);
			// The cast requires the context to be a ReaderStoreUiMainActivity; its shared loader
			// is wrapped per row with this row's views, corner radius and placeholder and failure
			// drawables.
			p_row_holder.mImageLoader = new ImageLoader(((ReaderStoreUiMainActivity) mContext).getImageLoader(), mContext.getResources(), p_row_holder.image_view,
	                p_row_holder.placeholder_image_view, null, p_row_holder.image_spinner, cornerRadius, ImageLoader.ImageSize.ImageSizeNormal,
	                R.drawable.store_item_thumbnail_placeholder, R.drawable.store_item_thumbnail_failure);
		} else {
			p_row_holder = (AccountUpdateBooksAdapter.ParentRowHolder) parent_view
					.getTag();
		}

		ReaderStoreUiBackEndDataType.RDBook thisBook = books
				.get(groupPosition).GetData();
				
		if (thisBook != null) {
			p_row_holder.text_view_name.setText(thisBook.name);
			
			p_row_holder.mImageLoader.setImageUrl(thisBook.smallThumbnailUrl);
			updateUpdateButton(groupPosition, parent_view, books
					.get(groupPosition).GetDownloadProgress());
			// A recycled holder may still be keyed by the book it showed before; dropping that
			// entry first keeps updateProgress from drawing another book's progress into this row.
			mBookRowholdersMap.values().remove(p_row_holder);
			mBookRowholdersMap.put(thisBook.bookId, p_row_holder);
		} else {
			// With no book data the row keeps what a recycled view showed, and no child lines are
			// cached for this position.
			Log.d("AccountUpdateBooksAdapter", "Book Data Null");
		}

		return parent_view;
	}

	/**
	 * Returns the size-and-state line and caches the child lines for group_position. It shows the
	 * latest sample revision when the installed one is a sample, otherwise the latest full
	 * revision. Without a revision the defaults stay, giving for example "0.0 MB - Update
	 * available" and the child line "Revision revision unavailable Release date unavailable".
	 */
	private String loadChildStrings(AccountStorageBookData book,
			String str_state, int group_position) {
		float str_size = 0;
		String str_state_final = "Book status waiting";
		String str_revision = "revision unavailable";
		String str_date = "Release date unavailable";
		String str_release_notes = null;
		
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

		// A null state falls back to the waiting text; updateUpdateButton always passes a state.
		if (str_state != null) {
			str_state_final = str_state;
		}
		
		ReaderStoreUiBackEndDataType.RDRevision rev;

		if (book.GetInstalledRevisionType() == ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION) {
			rev = book.GetData().latestSampleRevision;
		} else {
			rev = book.GetData().latestFullRevision;
		}

		if (rev != null) {
			// 1048576 is bytes per megabyte; 5242880 bytes gives 5, printed as "5.0" through %s.
			str_size = rev.sizeOfInstalledZip / 1048576;
			str_revision = rev.revisionString;

			str_date = df.format(rev.releaseDate);
			str_release_notes = rev.releaseNotes;
		}

		String str_size_and_state = String.format("%s MB - %s", str_size,
				str_state_final);
		String str_revision_and_date = String.format("Revision %s %s",
				str_revision, str_date);

		ArrayList<String> BookDescStrings = new ArrayList<String>();

		// The revision line is always the first child and release notes, when present, the second,
		// so a group has one or two children.
		BookDescStrings.add(str_revision_and_date);

		if (str_release_notes != null) {
			BookDescStrings.add(str_release_notes);
		}

		mBookDescStringsMap.put(group_position, BookDescStrings);

		return str_size_and_state;
	}

	/**
	 * Needs cached lines for groupPosition; getChildrenCount reports zero until they exist, so no
	 * child is requested before the group row is bound.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d("AccountUpdateBooksAdapter", "Calling getChildView - Begin");
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View child_view = convertView;
		ChildRowHolder row_holder;

		if (child_view == null) {
			child_view = inflater.inflate(mChildLayoutResourceId, null);

			row_holder = new ChildRowHolder();

			row_holder.text_view_desc = (TextView) child_view
					.findViewById(R.id.book_desc);
			row_holder.divider_view = (ImageView) child_view
					.findViewById(R.id.child_list_divider);
			child_view.setTag(row_holder);
		} else {
			row_holder = (ChildRowHolder) child_view.getTag();
		}

		ReaderStoreUiBackEndDataType.RDBook thisBook = books
				.get(groupPosition).GetData();

		// Fills a default short description into the shared book data; this view shows only the
		// cached lines.
		if (thisBook.shortDescription == null) {
			thisBook.shortDescription = "Description for book: "
					+ thisBook.name;
		}

		row_holder.text_view_desc.setText(mBookDescStringsMap.get(
				groupPosition).get(childPosition));

		int last_position = mBookDescStringsMap.get(groupPosition).size() - 1;

		// Only the last child shows its divider: with two lines, child 0 hides it and child 1
		// shows it.
		if (childPosition < last_position) {
			row_holder.divider_view.setVisibility(View.INVISIBLE);
		} else {
			row_holder.divider_view.setVisibility(View.VISIBLE);
		}

		return child_view;
	}

	static class ParentRowHolder {
		ImageView image_view;
		ImageView placeholder_image_view;
		ImageLoader mImageLoader;
		ProgressBar image_spinner;
		TextView text_view_name;
		TextView text_view_desc;
		ProgressBarButton update_button;

		int index;
	}

	static class ChildRowHolder {
		TextView text_view_desc;
		ImageView divider_view;
	}

	/**
	 * Returns no child object; child rows take their text from the cached strings instead.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The strings come from loadChildStrings, which runs only when the group row is bound
		// through updateUpdateButton; until then, or for a book without data, there are none.
		ArrayList<String> descStrings = mBookDescStringsMap.get(groupPosition);
		return descStrings == null ? 0 : descStrings.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return books.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		Log.d("AccountUpdateBooksAdapter", " Button clicked");

		// We have used tags to extract the correct bookrow
		String button_tag = (String) v.getTag();

		Log.d("AccountUpdateBooksAdapter", " Button tag: " + button_tag);

		// A tag such as "pause_button_3" splits into "pause", "button" and "3", so the third piece
		// is the group index.
		String[] tag_pieces = button_tag.split("_");

		int groupPosition = Integer.parseInt(tag_pieces[2]);

		AccountStorageBookData book = books.get(groupPosition);

		// The tag prefix, chosen by updateUpdateButton from the download state, picks the action:
		// update starts or resumes the latest revision, pause stops the running download.
		if (button_tag.contains("update_button")) // Update button
		{
			Log.d("AccountUpdateBooksAdapter",
					"Update button clicked for book: "
							+ book.GetData().name);

			
			// Only logs the sample revision's state; the action taken is the same either way.
			if(book.GetData().installingSampleRevision == null)
			{
				Log.d("AccountUpdateBooksAdapter", "Installing Sample Revision is null");
			}
			else
			{
				Log.d("AccountUpdateBooksAdapter", "Installing Sample Revision is not null");
				Log.d("AccountUpdateBooksAdapter", "Media State: " + book.GetData().installingSampleRevision.mediaState);
			}
				
			
			book.UpdateToLatestRevision();
		} else if (button_tag.contains("pause_button")) // pause button
		{
			Log.d("AccountUpdateBooksAdapter",
					"Pause button clicked for book: "
							+ books.get(groupPosition).GetData().name);
			book.PauseDownload();
		}
		
		
	}

	/**
	 * Turns the installing revision's media state into the button's text, alpha, enabled flag and
	 * tag, and into a state phrase. It writes into p_row_holder, so it must follow the
	 * getGroupView call for the same row.
	 */
	public void updateUpdateButton(int index, View parent_view, int progress) {
		Log.d("AccountUpdateBooksAdapter", "updating Update Button");

		AccountStorageBookData book = books.get(index);
		ReaderStoreUiBackEndDataType.MediaState download_state = null;
		
		ReaderStoreUiBackEndDataType.RDRevision revision = book
				.GetInstallingRevision();
		
		// No installing revision leaves download_state null, which falls to the last branch as an
		// available update.
		if(revision != null)
		{
			download_state = book.GetInstallingRevision().mediaState;
		}

		String update_state = null;
		float update_button_alpha = 1.0f;
		boolean update_button_enabled = true;
		String update_button_text = "Update";
		String update_button_tag = "update_button_" + index;

		if (download_state == ReaderStoreUiBackEndDataType.MediaState.DOWNLOAD_WAITING
				|| download_state == ReaderStoreUiBackEndDataType.MediaState.DOWNLOADING) {
			Log.d("AccountUpdateBooksAdapter", " Update state updating");
			update_state = "Updating";
			update_button_alpha = 0.5f;
			update_button_enabled = true;
			update_button_text = "Pause";
			update_button_tag = "pause_button_" + index;
		} else if (download_state == ReaderStoreUiBackEndDataType.MediaState.PARTIALLY_DOWNLOADED) {
			Log.d("AccountUpdateBooksAdapter", " Update state paused");
			update_state = "Update Paused";
			update_button_alpha = 0.5f;
			update_button_enabled = true;
			update_button_text = "Resume";
			update_button_tag = "update_button_" + index;
		} else if (download_state == ReaderStoreUiBackEndDataType.MediaState.INSTALLING) {
			Log.d("AccountUpdateBooksAdapter", " Update state installing");
			update_state = "Update Installing";
			update_button_alpha = 1.0f;
			update_button_enabled = false;
			update_button_text = "Installing";
			update_button_tag = "update_button_" + index;
		} else if (download_state == ReaderStoreUiBackEndDataType.MediaState.INSTALLED) {
			Log.d("AccountUpdateBooksAdapter", " Update state installed");
			update_state = "Update Installed";
			update_button_alpha = 1.0f;
			update_button_enabled = false;
			update_button_text = "Update";
			update_button_tag = "update_button_" + index;
		} else // Download available
		{
			Log.d("AccountUpdateBooksAdapter", " Update state available");
			update_state = "Update available";
			update_button_alpha = 1.0f;
			update_button_enabled = true;
			update_button_text = "Update";
			update_button_tag = "update_button_" + index;
		}

		p_row_holder.update_button.setEnabled(update_button_enabled);
		p_row_holder.update_button.setTag(update_button_tag);
		p_row_holder.update_button.setText(update_button_text);
		p_row_holder.update_button.setAlpha(update_button_alpha);
		
		// Sets the button's own progress bar; updateProgress later sets the same bar without a
		// rebind.
		p_row_holder.update_button.getProgressBar().setProgress(progress);

		// Also refreshes the cached child lines for this index, so expanding the group shows the
		// revision details current at this bind.
		String desc = loadChildStrings(books.get(index), update_state, index);

		if (desc != null) {
			p_row_holder.text_view_desc.setText(desc);
		}
	}
	
	/**
	 * Updates one row's progress bar in place, found by book id. A book whose row has not been
	 * bound, or whose holder now shows another book, is skipped with a log.
	 */
	public void updateProgress(String book_id, int progress)
	{
		ParentRowHolder row_holder = mBookRowholdersMap.get(book_id);
		
		if(row_holder != null)
		{
			if(row_holder.update_button != null)
			{
				row_holder.update_button.getProgressBar().setProgress(progress);
			}
			else
			{
				Log.d("AccountUpdateBooksAdapter", "progress_bar null");
			}
		}
		else
		{
			Log.d("AccountUpdateBooksAdapter", "row_holder null");
		}
	}
}
