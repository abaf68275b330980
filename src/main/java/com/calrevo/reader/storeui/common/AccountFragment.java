/*
 * Shows the reader's account settings as four tabs in a list, and each tab selection switches
 * which details panel is visible and its background. onStart looks up the panels, fills the
 * privacy text from an asset, creates the user and update sub-views, and registers with the store
 * back end for changes to the downloaded book collection. Each collection callback diffs the
 * incoming book ids against mBooksList, toggles the delete-all button and the empty note, and
 * refreshes the storage adapter when anything changed. onStop undoes the registrations made in
 * onStart: the sub-views, each book's notifications and the collection handle.
 */
package com.calrevo.reader.storeui.common;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevo.reader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends ReaderFragment implements
		AccountUserView.UserViewListener, AdapterView.OnItemClickListener,
		ExpandableListView.OnGroupClickListener, View.OnClickListener,
		AccountStorageBookData.BookListener, AccountUpdateView.UpdateViewListener
{
	ListView mTabsListView;

	// Account View
	private View mUserView;
	// Storage View
	private View mStorageView;
	private Button mStorageViewDeleteAllButton;
	private TextView mStorageViewNote;

	private ExpandableListView mStorageListView;
	/**
	 * Handle returned when registering for collection changes. UnregisterFromBooksListNotification
	 * uses it to disable and unregister that callback, then sets it back to null so a repeat call
	 * does nothing.
	 */
	private UnityInteropCallbackManager.RegisteredCallbackHandle mBookslistRegisterHandle;
	// Update View
	private View mUpdateView;

	// Privacy View
	private View mPrivacyView;

	private AccountUserView mAccountUserView;
	private AccountUpdateView mAccountUpdateView;
	private AccountStorageBooksAdapter mStorageListAdapter;

	/**
	 * Tab names by position. onItemClick indexes this array and detailsViewBgList with the clicked
	 * position, and the rows built in onCreateView use the same order, so all three must stay
	 * aligned.
	 */
	private final String[] settingsList = {"account", "storage", "update", "privacy"};
	private final int[] detailsViewBgList = {
		R.drawable.account_page_background_pink,
		R.drawable.account_page_background_green,
		R.drawable.account_page_background_blue,
		R.drawable.account_page_background_purple,
	};
	/**
	 * Book entries shown in the storage tab. A new list is made in each onStart, and the
	 * collection callback fills it through AddBookToStorage or compareLists.
	 */
	private ArrayList<AccountStorageBookData> mBooksList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.account_view, container, false);
		mTabsListView = (ListView)v.findViewById(R.id.listView);

		final AccountListRow[] list_rows =
		{
			new AccountListRow(R.drawable.account_icon_user, settingsList[0]),
			new AccountListRow(R.drawable.account_icon_storage, settingsList[1]),
			new AccountListRow(R.drawable.account_icon_update, settingsList[2]),
			new AccountListRow(R.drawable.account_icon_privacy, settingsList[3]),
		};

		final AccountListAdapter adapter = new AccountListAdapter(getActivity(), new int[]
		{
			R.layout.account_list_row_pink,
			R.layout.account_list_row_green,
			R.layout.account_list_row_blue,
			R.layout.account_list_row_purple,
			R.layout.account_list_row_yellow,
		}, list_rows);
		mTabsListView.setAdapter(adapter);

		mTabsListView.setOnItemClickListener(this);
		// Starts with the account tab checked, and the transparent selector hides the default
		// pressed highlight.
		mTabsListView.setItemChecked(0, true);
		mTabsListView.setSelector(android.R.color.transparent);
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("AccountFragment", "--Starting AccountFragment--");

		// Views are looked up here rather than in onCreateView, and the panels are reset to the
		// account tab, so every start begins on the first tab with new sub-views and
		// registrations.
		mUserView = getView().findViewById(R.id.userView);
		mUpdateView = getView().findViewById(R.id.updateView);
		mPrivacyView = getView().findViewById(R.id.privacyView);

		TextView tv = (TextView)mPrivacyView.findViewById(R.id.textview_privacy_policy);
		String privacy_text = readStringFromFile("privacy_policy.txt");

		tv.setText(privacy_text);

		mAccountUserView = new AccountUserView(mUserView, getActivity());
		mAccountUserView.SetListener(this);
		mAccountUserView.LoadUserInfo();
		mAccountUserView.UpdateState();

		mAccountUpdateView = new AccountUpdateView(mUpdateView, getActivity());
		mAccountUpdateView.setListener(this);
		mAccountUpdateView.LoadUpdateList();

		mStorageView = getView().findViewById(R.id.storageView);
		mStorageViewDeleteAllButton = (Button)mStorageView.findViewById(R.id.delete_all_button);
		mStorageViewDeleteAllButton.setOnClickListener(this);

		mStorageViewNote = (TextView)getView().findViewById(R.id.account_storage_note);

		mTabsListView.setItemChecked(0, true);
		mUserView.setVisibility(View.VISIBLE);
		mStorageView.setVisibility(View.GONE);
		mUpdateView.setVisibility(View.GONE);
		mPrivacyView.setVisibility(View.GONE);

		View detailsView = getView().findViewById(R.id.detailsView);
		// setBackground exists only from API level 16, so older devices need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16)
		{
			detailsView.setBackgroundDrawable(getResources().getDrawable(detailsViewBgList[0]));
		}
		else
		{

			detailsView.setBackground(getResources().getDrawable(detailsViewBgList[0]));
		}
		// getBooks fills this list through the collection callback whenever the back end calls it,
		// so the count logged below can be zero.
		mBooksList = new ArrayList<AccountStorageBookData>();
		getBooks();

		Log.d("AccountFragment", "Setting Adapter");
		Log.d("AccountFragment", "Passing Book List count: " + mBooksList.size());
		// The adapter is built over mBooksList, which the callback later edits before calling
		// notifyDataSetChanged.
		mStorageListAdapter = new AccountStorageBooksAdapter(getActivity(),
				R.layout.account_storage_list_row, R.layout.account_storage_list_desc_row,
				mBooksList);
		mStorageListView = (ExpandableListView)getView().findViewById(R.id.storageListView);
		mStorageListView.setAdapter(mStorageListAdapter);

		// Passing null removes the default expand arrow from each group row.
		mStorageListView.setGroupIndicator(null);

		mStorageListView.setOnGroupClickListener(this);

	}



	@Override
	public void onStop() {

		mAccountUserView.unregisterFromNotifications();
		mAccountUpdateView.UnregisterFromNotifications();

		// Each book was registered for notifications when it was created, so each one is
		// unregistered here. The collection handle goes last, before super.onStop().
		for (AccountStorageBookData book : mBooksList) {
			Log.d("AccountFragment", "Unregistering from book change notification");
			book.UnregisterFromBookChangeNotification();
			Log.d("AccountFragment", "Unregistering from book progress change notification");
			book.UnregisterFromDownloadProgressChangeNotification();
		}

		UnregisterFromBooksListNotification();

		super.onStop();
	}

	// AdapterView.OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes settingsList and detailsViewBgList directly, so it must be below the
		// length of both. For example, position 1 logs "storage", picks the green background and
		// shows mStorageView.
		Log.d("AccountFragment", "Account Settings Tab Selected: " + settingsList[position]);
		((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSettingsSectionEnteredEvent(settingsList[position]);
		FrameLayout detailsView = (FrameLayout)getView().findViewById(R.id.detailsView);
		if (Build.VERSION.SDK_INT < 16)
		{
			Log.d("AccountFragment", "Calling setBackgroundDrawable()");
			detailsView.setBackgroundDrawable(getResources().getDrawable(detailsViewBgList[position]));
		} 
		else
		{
			Log.d("AccountFragment", "Calling setBackground()");
			detailsView.setBackground(getResources().getDrawable(detailsViewBgList[position]));
		}

		// Exactly one of the four panels ends up visible, because each branch hides the other
		// three before showing its own.
		if (settingsList[position].equals("account"))
		{
			Log.d("AccountFragment", "Switching to User Account Settings");
			mStorageView.setVisibility(View.GONE);
			mUpdateView.setVisibility(View.GONE);
			mPrivacyView.setVisibility(View.GONE);
			mUserView.setVisibility(View.VISIBLE);
		} 
		else if (settingsList[position].equals("storage"))
		{
			Log.d("AccountFragment", "Switching to Storage Management Settings");
			mUserView.setVisibility(View.GONE);
			mUpdateView.setVisibility(View.GONE);
			mPrivacyView.setVisibility(View.GONE);
			mStorageView.setVisibility(View.VISIBLE);
		}
		else if (settingsList[position].equals("update"))
		{
			Log.d("AccountFragment", "Switching to Updates Settings");
			mUserView.setVisibility(View.GONE);
			mStorageView.setVisibility(View.GONE);
			mPrivacyView.setVisibility(View.GONE);
			mUpdateView.setVisibility(View.VISIBLE);
		}
		else if (settingsList[position].equals("privacy"))
		{
			Log.d("AccountFragment", "Switching to Privacy Policy View");
			mUserView.setVisibility(View.GONE);
			mStorageView.setVisibility(View.GONE);
			mUpdateView.setVisibility(View.GONE);
			mPrivacyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registers the collection-change callback with the back end and stores the returned handle.
	 * The first non-empty callback fills mBooksList, and later ones diff against it.
	 */
	public void getBooks() 
	{
		ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback books_list_callback =
				new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback()
		{
			@Override
			public void call(List<String> listCollection) {
				Log.d("AccountFragment", "books_list_callback: callback received");
				Log.d("AccountFragment", "books_list_callback: booksList count local: " + mBooksList.size());


				boolean list_changed = false;

				// Delete all is shown only for more than one book, and the note only for none. For
				// example, a list of one id hides both.
				if (listCollection.size() > 1) {
					mStorageViewDeleteAllButton.setVisibility(View.VISIBLE);
				} else {
					mStorageViewDeleteAllButton.setVisibility(View.INVISIBLE);
				}
				if (listCollection.size() == 0) {
					mStorageViewNote.setVisibility(View.VISIBLE);
				} else {
					mStorageViewNote.setVisibility(View.INVISIBLE);
				}

				// An empty local list leaves nothing to diff, so every received id is added
				// directly. Otherwise compareLists removes and appends entries and reports whether
				// anything differed.
				if (mBooksList.size() > 0) {

					list_changed = compareLists(listCollection);



				} else {

					if (listCollection.size() == 0) {
						Log.d("AccountFragment", "books_list_callback: No books received");
						//do nothing

					} else {
						Log.d("AccountFragment", "books_list_callback: Books count received: " + listCollection.size());
						mBooksList.clear();
						list_changed = true;

						for (String book_id : listCollection) {
							Log.d("AccountFragment", "Adding book to storage");
							AddBookToStorage(book_id);
						}
					}

				}

				if (list_changed)
				{
					// need to collapse the groups before changing the data and
					// updating the adapter
					for (int i = 0; i < mStorageListAdapter.getGroupCount(); i++)
					{
						mStorageListView.collapseGroup(i);
					}
					// The adapter is refreshed only when the list changed, so a callback with the
					// same ids leaves expanded rows open.
					mStorageListAdapter.notifyDataSetChanged();

				}

			}

		};


		ReaderStoreUiBackEnd.OperationResultCallback register_books_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
			@Override
			public void call(UnityInteropError error) {
				Log.d("AccountFragment", "register_books_callback received ");
				// A null error means the registration succeeded. Failures are only logged, and the
				// caller below stores the returned handle in either case.
				if (error == null) {
					// success
					Log.d("AccountFragment", "register_books_callback: register successful");
				} else {
					//an error has occurred
					Log.d("AccountFragment", "register_books_callback: register unsuccessful");
					Log.d("AccountFragment", "register_books_callback: error: " + error.msg);
				}
			}
		};

		Log.d("AccountFragment", "Registering get_bookslist");
		mBookslistRegisterHandle = ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().
				registerDisplayDownloadedBookCollectionChangedNotification(register_books_callback,
						books_list_callback, true);

	}

	/**
	 * Two nested scans run, old against new and then new against old, and each costs old count
	 * times new count comparisons. Changes are collected first and applied afterwards, because
	 * removing from mBooksList while iterating it would throw ConcurrentModificationException. For
	 * example, with old [A, B] and new [B, C], A is unregistered and removed and C is created,
	 * registered and appended, giving [B, C] and returning true.
	 */
	public boolean compareLists(List<String> new_list_bookIds) {	//Compares the new and old lists of books
		//Adds deleted and added books to their respective collections
		//Removes deleted books from and appends added books to the books list
		//Returns true if the books list changed

		String cur_book_id;
		boolean found = false;
		boolean list_changed = false;
		ArrayList<AccountStorageBookData> delete_candidates = new ArrayList<AccountStorageBookData>();
		ArrayList<AccountStorageBookData> add_candidates = new ArrayList<AccountStorageBookData>();

		for (AccountStorageBookData book : mBooksList) {
			cur_book_id = book.GetData().bookId;
			Log.d("AccountFragment", "current list book id: " + book.GetData().bookId);
			found = false;


			for (String book_id : new_list_bookIds) {

				Log.d("AccountFragment", "new list book id: " + book_id);
				if (cur_book_id.equals(book_id)) {
					Log.d("AccountFragment", "Found book: " + book.GetData().name);
					found = true;
					break;
				}

			}

			// A book missing from the new ids stops its book-change notification before it is
			// removed from the list.
			if (!found) {
				book.UnregisterFromBookChangeNotification();
				Log.d("AccountFragment", "Not Found book, adding to delete candidates: " + book.GetData().name);
				delete_candidates.add(book);
				list_changed = true;
			}
		}

		for (String book_id : new_list_bookIds) {
			found = false;

			for (AccountStorageBookData book : mBooksList) {
				cur_book_id = book.GetData().bookId;
				if (book_id.equals(cur_book_id)) {
					found = true;
					break;
				}
			}

			if (!found) {
				Log.d("AccountFragment", "New book added");
				// New entries get the same setup as in AddBookToStorage: registration for info
				// notifications, with this fragment as listener.
				AccountStorageBookData book = new AccountStorageBookData(book_id, getActivity());
				book.RegisterBookInfoChangeNotification();
				book.SetListener(this);
				add_candidates.add(book);
				list_changed = true;
			}
		}

		for (AccountStorageBookData book : delete_candidates) {
			Log.d("AccountFragment", "Deleting from bookslist book: " + book.GetData().name);
			mBooksList.remove(book);
		}

		// Kept books stay in their positions, and new ones are appended in the order their ids
		// arrived.
		for (AccountStorageBookData book : add_candidates) {
			Log.d("AccountFragment", "Adding to books: " + book.GetData().name);
			mBooksList.add(book);
		}

		Log.d("AccountFragment", "New booklist: ");
		for (AccountStorageBookData book : mBooksList) {
			Log.d("AccountFragment", "book: " + book.GetData().name);
		}

		return list_changed;
	}

	/**
	 * Creates a book entry, registers it for book-info changes with this fragment as listener, and
	 * appends it without checking for an existing id.
	 */
	public void AddBookToStorage(String book_id) {
		AccountStorageBookData book = new AccountStorageBookData(book_id, getActivity());
		book.RegisterBookInfoChangeNotification();
		book.SetListener(this);
		mBooksList.add(book);
	}


	// ExpandableListView.OnGroupClickListener
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		Log.d("AccountFragment", "GroupClick registered"); 
		// Returning false lets the ExpandableListView perform its default expand or collapse on
		// the clicked group.
		return false;
	}

	// View.OnClickListener
	@Override
	public void onClick(View v)
	{
		Log.d("AccountFragment", "Button clicked");

		// Only the delete-all button is handled, and the clicked view is matched by reference.
		if (v == mStorageViewDeleteAllButton)
		{
			Log.d("AccountFragment", "Delete All button clicked");
			GeneralQuestionDialogFragment generalQuestionDialog = new GeneralQuestionDialogFragment();

			generalQuestionDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener()
			{
				@Override
				public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName)
				{
					// After YES the dialog stays open until the reset result arrives. Any other
					// button name dismisses it at once.
					if(buttonName.equals("YES"))
					{
						onDeleteAllBooks(dialog);
					}
					else
					{
						dialog.dismiss();
					}
				}
			});
			generalQuestionDialog.setQuestionString("Are you sure you want to delete all books?");
			generalQuestionDialog.show(getFragmentManager(), "Delete all books dialog");
		}

	}

	private void onDeleteAllBooks(ReaderDialogFragment dialog)
	{
		Log.d("AccountFragment", "onDeleteAllBooks()");
		// The dialog is held in a final local so the anonymous callback can dismiss it, and it is
		// dismissed whether the reset succeeded or failed.
		final ReaderDialogFragment fDialog = dialog;

		((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().readerDataReset(
				new ReaderStoreUiBackEnd.OperationResultCallback()
				{
					@Override
					public void call(UnityInteropError error)
					{
						if (error == null)
						{
							Log.d("AccountFragment", "Deleted all books!");
							fDialog.dismiss();
						} 
						else
						{
							Log.d("AccountFragment", "Delete all books failed");
							fDialog.dismiss();
						}
					}
				}, true);
	}

	// AccountStorageBookData.BookListener
	@Override
	public void OnBookChanged(String book_id) {
		Log.d("AccountFragment", "Book changed notification received for id: " + book_id);
		// A change to one book's info refreshes every row, whereas progress updates below go to
		// the adapter for that book id alone.
		mStorageListAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnBookProgressChanged(String book_id, int progress)
	{
		mStorageListAdapter.updateProgress(book_id, progress);
	}

	@Override
	public void OnBookUpdateAvailable(String book_id)
	{
		// Update availability is only logged here.
		Log.d("AccountFragment", "book update received for book_id: " + book_id);
	}

	@Override
	public void onDetach() {
		Log.d("AccountFragment", "Detaching Fragment");
		super.onDetach();

	}

	/**
	 * Stops only the book-change notifications. Download progress notifications and the collection
	 * registration stay in place, whereas onStop ends all three.
	 */
	public void UnregisterBooksFromInfoNotification()
	{
		for (AccountStorageBookData book : mBooksList) {
			book.UnregisterFromBookChangeNotification();
		}
	}

	public void UnregisterFromBooksListNotification()
	{
		ReaderStoreUiBackEnd.OperationResultCallback unregister_booksList_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
			@Override
			public void call(UnityInteropError error) {
				Log.d("AccountFragment", "unregister_booksList_callback received ");
				if (error == null) {
					// success
					Log.d("AccountFragment", "unregister_booksList_callback: unregister successful");
				} else {
					//an error has occurred
					Log.d("AccountFragment", "unregister_booksList_callback: unregister unsuccessful");
					Log.d("AccountFragment", "unregister_booksList_callback: error: " + error.msg);
				}
			}
		};


		if (mBookslistRegisterHandle != null)
		{
			// The callback is disabled on the handle before the back end is asked to unregister
			// it.
			mBookslistRegisterHandle.disableCallback();
			((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().
					unregisterDisplayDownloadedBookCollectionChangedNotification(unregister_booksList_callback,
							mBookslistRegisterHandle, true);
			mBookslistRegisterHandle = null;
		}


	}

	@Override
	public void onUserInfoChanged() {}

	// Reads the privacy policy text embedded in the assets
	public String readStringFromFile(String file)
	{
		// Opens the asset named by privacy_file. Each line gets '\n' appended, so any non-empty
		// result ends with a newline. On an IOException the stack trace is printed, and whatever
		// was read so far, possibly nothing, is returned.
		String privacy_file = "privacy_policy.txt";

		AssetManager asset_manager = getActivity().getAssets();
		StringBuilder fileContent = new StringBuilder();
		BufferedReader br = null;

		try 
		{
			br = new BufferedReader(new InputStreamReader(asset_manager.open(privacy_file)));

			String line;
			while( (line = br.readLine() ) != null )
			{
				fileContent.append(line);
				fileContent.append('\n');
			}

		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// br stays null when opening fails, so only a reader that was actually created gets
			// closed.
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return fileContent.toString();
	}
}
