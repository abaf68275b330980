/*
 * Runs the account screen's book-update panel, tying an auto-update toggle, an "update all"
 * button, a note label and an expandable list to the reader backend. LoadUpdateList registers two
 * backend notifications: one carries the auto-update setting, the other the ids of books with
 * pending updates. It then attaches an adapter over mBooksList. Each collection notification
 * reconciles mBooksList with the incoming ids and refreshes the adapter only when something
 * changed. Per-book change and progress events come back through the BookListener methods, and
 * UnregisterFromNotifications releases the per-book registrations and both backend handles.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calrevo.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves three listener roles, so group clicks, per-book events and both button
 * clicks all land in this class.
 */
public class AccountUpdateView implements ExpandableListView.OnGroupClickListener, AccountStorageBookData.BookListener, View.OnClickListener {

    private static final String LOG_TAG = "AccountUpdateView";

    /**
     * Handle from the update-collection registration; it is set to null after unregistering, so a
     * second UnregisterFromNotifications call skips the backend call.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mUpdatelistRegisterHandle;
    /**
     * Handle from the auto-update setting registration; it is nulled after unregistering in the
     * same way as the collection handle.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mAutoUpdateRegisterHandle;
    /**
     * Holds the last value pushed by the setting callback and stays false until the backend
     * reports one.
     */
    private boolean mIsAutoUpdateEnabled;
    private View mUpdateView;
    private Context mContext;
    private ToggleButton mTButtonAutoUpdate;
    private TextView mAutoUpdateNote;
    private Button mUpdateAllButton;
    private ExpandableListView mUpdateListView;
    private AccountUpdateBooksAdapter mUpdateListAdapter;
    /**
     * The same list object is handed to the adapter, which is why every mutation here is followed
     * by notifyDataSetChanged.
     */
    private ArrayList<AccountStorageBookData> mBooksList;
    /**
     * onClick casts this to AccountFragment to show the dialog, so any listener set here must be
     * an AccountFragment or null.
     */
    AccountUpdateView.UpdateViewListener  mListener;

    /**
     * Declares no methods and is used only as the type of mListener.
     */
    public interface UpdateViewListener
    {

    }


    /**
     * mContext must be a ReaderStoreUiMainActivity, because every backend call casts it to one.
     * The toggle and Update All views must exist in v, since listeners are set on them right away.
     */
    public AccountUpdateView(View v, Context context)
    {
        mContext = context;
        mUpdateView = v;

        mBooksList = new ArrayList<AccountStorageBookData>();
        mIsAutoUpdateEnabled = false;

        mTButtonAutoUpdate = (ToggleButton) mUpdateView.findViewById(R.id.auto_update_tbutton);
        mTButtonAutoUpdate.setOnClickListener(this);
        mUpdateAllButton = (Button) mUpdateView.findViewById(R.id.update_all_button);
        // Update All stays hidden until a collection notification reports more than one book.
        mUpdateAllButton.setVisibility(View.INVISIBLE);
        mUpdateAllButton.setOnClickListener(this);
        mAutoUpdateNote = (TextView) mUpdateView.findViewById(R.id.account_update_note);
        mUpdateListView = (ExpandableListView) mUpdateView.findViewById(R.id.updateListView);
    }

    /**
     * The setting callback keeps the toggle and the note text in step with the backend value, and
     * the result callback only logs whether registration worked.
     */
    public void RegisterForAutoUpdateStatus()
    {
        ReaderStoreUiBackEnd.UserSettingChangedNotificationCallback auto_update_callback = new ReaderStoreUiBackEnd.UserSettingChangedNotificationCallback()
        {
            @Override
            public void call(boolean shouldAutoUpdate)
            {
                // The toggle is set from the backend value rather than from the click, so the UI
                // shows what the backend reports.
                mIsAutoUpdateEnabled = shouldAutoUpdate;
                mTButtonAutoUpdate.setChecked(mIsAutoUpdateEnabled);
                if(mIsAutoUpdateEnabled)
                    mAutoUpdateNote.setText(R.string.account_update_fragment_auto_update_on);
                else
                    mAutoUpdateNote.setText(R.string.account_update_fragment_auto_update_off);
            }
        };
        ReaderStoreUiBackEnd.OperationResultCallback register_autoupdate_callback = new ReaderStoreUiBackEnd.OperationResultCallback()
        {
            @Override
            public void call(UnityInteropError error)
            {
                Log.d(LOG_TAG, "register_autoupdate_callback received ");
                if(error == null)
                    Log.d(LOG_TAG, "register_autoupdate_callback: register successful");
                else
                {
                    Log.d(LOG_TAG, "register_autoupdate_callback: register unsuccessful");
                    Log.d(LOG_TAG, "register_autoupdate_callback: error: " + error.msg);
                }
            }
        };
        Log.d(LOG_TAG, "Registering autoUpdate status");
        // The handle is kept so that UnregisterFromAutoUpdateNotification can disable and release
        // this registration.
        mAutoUpdateRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerUserSettingChangedNotification(register_autoupdate_callback, auto_update_callback, true);
    }

    /**
     * Both registrations are made first, then the adapter is built over the mBooksList that the
     * collection callback fills and later notifies.
     */
    public void LoadUpdateList()
    {
        RegisterForAutoUpdateStatus();
        RegisterForUpdateBooksNotifications();

        mUpdateListAdapter= new AccountUpdateBooksAdapter(mContext, R.layout.account_update_list_row, R.layout.account_storage_list_desc_row, mBooksList);
        mUpdateListView.setAdapter(mUpdateListAdapter);
        // A null group indicator removes the expand arrow from each row.
        mUpdateListView.setGroupIndicator(null);
        mUpdateListView.setOnGroupClickListener(this);
    }

    /**
     * The collection callback sets button and note visibility from the id count, then either diffs
     * the ids against mBooksList or builds the list from scratch.
     */
    public void RegisterForUpdateBooksNotifications()
    {
        ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback update_list_callback = new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback()
        {
            @Override
            public void call( List<String> listCollection)
            {
                //generate the list content
                Log.d(LOG_TAG, "update_list_callback: callback received");
                Log.d(LOG_TAG, "update_list_callback: booksList count local: " + mBooksList.size());
                boolean list_changed = false;
                // Update All appears only for two or more ids. One pending update gives size 1, so
                // the button stays hidden and that book is updated on its own.
                if(listCollection.size() > 1)
                {
                    mUpdateAllButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    mUpdateAllButton.setVisibility(View.INVISIBLE);
                }

                // The note is shown only when no updates are pending.
                if(listCollection.size() ==0)
                {
                    mAutoUpdateNote.setVisibility(View.VISIBLE);
                }
                else
                {
                    mAutoUpdateNote.setVisibility(View.INVISIBLE);
                }

                // A non-empty local list is diffed so that existing book objects and their
                // registrations are kept. An empty one is filled directly.
                if(mBooksList.size()>0)
                {
                    list_changed = compareLists(listCollection);
                }
                else
                {
                    if(listCollection.size() ==0)
                    {
                        Log.d(LOG_TAG, "update_list_callback: No bookUpdates received");
                    }
                    else
                    {
                        Log.d(LOG_TAG, "update_list_callback: bookUpdates count received: " + listCollection.size());
                        //add all items to account book List
                        mBooksList.clear();
                        // A first fill always counts as a change, so the adapter is notified for
                        // it.
                        list_changed = true;
                        for(String book_id:listCollection)
                        {
                            // Each id becomes a new AccountStorageBookData that is registered for
                            // info changes, with this view as its listener.
                            AddBookToUpdateList(book_id);
                        }
                    }


                }
                // An incoming id set identical to the current one causes no refresh.
                if(list_changed)
                {
                    mUpdateListAdapter.notifyDataSetChanged();
                }

            }
        };


        ReaderStoreUiBackEnd.OperationResultCallback register_update_callback = new ReaderStoreUiBackEnd.OperationResultCallback()
        {
            @Override
            public void call(UnityInteropError error)
            {
                Log.d(LOG_TAG, "register_updateBooks_callback received ");
                if(error == null)
                    Log.d(LOG_TAG, "register_updateBooks_callback: register successful");
                else
                {
                    Log.d(LOG_TAG, "register_updateBooks_callback: register unsuccessful");
                    Log.d(LOG_TAG, "register_updateBooks_callback: error: " + error.msg);
                }
            }
        };
        Log.d(LOG_TAG, "Registering get_UpdateBookslist");
        // The handle is stored so that UnregisterFromNotifications can disable and release this
        // registration.
        mUpdatelistRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerDisplayUpdateBookCollectionChangedNotification(register_update_callback, update_list_callback, true);
    }

    public void UnregisterFromUpdateBookInfoNotification()
    {

    }


    /**
     * Teardown runs in three steps: every book drops its book-change and download-progress
     * registrations, then the setting registration is released, then the collection registration.
     */
    public void UnregisterFromNotifications()
    {
        //unregisters the book from notifications of infochange and download progress
        for(AccountStorageBookData book : mBooksList)
        {
            Log.d(LOG_TAG, "Unregistering from book change notification");
            book.UnregisterFromBookChangeNotification();
            Log.d(LOG_TAG, "Unregistering from progress notification");
            book.UnregisterFromDownloadProgressChangeNotification();
        }

        UnregisterFromAutoUpdateNotification();

        ReaderStoreUiBackEnd.OperationResultCallback unregister_updateList_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d(LOG_TAG, "unregister_updateBooksList_callback received ");
                if(error == null)
                    Log.d(LOG_TAG, "unregister_updateBooksList_callback: unregister successful");
                else
                {
                    Log.d(LOG_TAG, "unregister_updateBooksList_callback: unregister unsuccessful");
                    Log.d(LOG_TAG, "unregister_updateBooksList_callback: error: " + error.msg);
                }
            }
        };
        if(mUpdatelistRegisterHandle!=null)
        {
            // The handle's callback is disabled before the backend is asked to unregister, and the
            // field is nulled afterwards.
            mUpdatelistRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterDisplayUpdateBookCollectionChangedNotification(unregister_updateList_callback, mUpdatelistRegisterHandle, true);
            mUpdatelistRegisterHandle = null;
        }
    }

    public void UnregisterFromAutoUpdateNotification()
    {
        ReaderStoreUiBackEnd.OperationResultCallback unregister_autoupdate_callback = new ReaderStoreUiBackEnd.OperationResultCallback()
        {
            @Override
            public void call(UnityInteropError error)
            {
                Log.d(LOG_TAG, "unregister_autoupdate_callback received ");
                if(error == null)
                    Log.d(LOG_TAG, "unregister_autoupdate_callback: unregister successful");
                else
                {
                    Log.d(LOG_TAG, "unregister_autoupdate_callback: unregister unsuccessful");
                    Log.d(LOG_TAG, "unregister_autoupdate_callback: error: " + error.msg);
                }
            }
        };

        if(mAutoUpdateRegisterHandle!=null)
        {
            // This follows the same disable, unregister and null sequence as the collection
            // handle.
            mAutoUpdateRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterUserSettingChangedNotification(unregister_autoupdate_callback, mAutoUpdateRegisterHandle, true);
            mAutoUpdateRegisterHandle = null;
        }
    }


    /**
     * Returns true if any book was removed or added. For example, local [a, b] and incoming [b,
     * c]: a is a delete candidate, c is an add candidate, the list ends as [b, c] and the method
     * returns true. Candidates are collected first and applied after both scans, so mBooksList is
     * not modified while it is being iterated. An id repeated in the incoming list is added once
     * for each repeat, because the second scan checks only mBooksList.
     */
    public boolean compareLists(List<String> new_list_bookIds)
    {
        boolean list_changed = false;
        //see if a book in existing list is not there in new list and delete them
        ArrayList<AccountStorageBookData> delete_candidates = new ArrayList<AccountStorageBookData>();
        ArrayList<AccountStorageBookData> add_candidates = new ArrayList<AccountStorageBookData>();
        for(AccountStorageBookData book : mBooksList)
        {
            String cur_book_id = book.GetData().bookId;
            Log.d(LOG_TAG, "current list book id: " + book.GetData().bookId);

            boolean found = false;
            for(String book_id : new_list_bookIds)
            {
                //check if this book id exists in the new books list
                Log.d(LOG_TAG, "new list book id: " + book_id);
                if(cur_book_id.equals(book_id))
                {
                    Log.d(LOG_TAG, "Found book: " + book.GetData().name);
                    found = true;
                    break;
                }
            }
            if(found)
            {
                //Already exists
            }
            else
            {
                {
                    // A dropped book is unregistered from book-change notifications here, before
                    // it leaves the list.
                    book.UnregisterFromBookChangeNotification();
                    Log.d(LOG_TAG, "Not Found book, adding to delete candidates: " + book.GetData().name);
                    delete_candidates.add(book);
                    list_changed = true;
                }
            }
        }
        //check if a new book is there in new list and add it to list
        for(String book_id : new_list_bookIds)
        {
            boolean found = false;
            for(AccountStorageBookData book : mBooksList)
            {
                String cur_book_id = book.GetData().bookId;
                if(book_id.equals(cur_book_id))
                {
                    //Already exists
                    found = true;
                    break;
                }
            }
            if(!found)
            {
                //Add book
                Log.d(LOG_TAG, "New book added");
                // New books are set up exactly as in AddBookToUpdateList.
                AccountStorageBookData book = new AccountStorageBookData(book_id, mContext);
                book.RegisterBookInfoChangeNotification();
                book.SetListener(this);

                add_candidates.add(book);
                list_changed = true;
            }
        }
        //Remove deleted items from the list
        for(AccountStorageBookData book : delete_candidates)
        {
            // The null check guards only the log line; the removal runs either way.
            if(book.GetData()!=null)
                Log.d(LOG_TAG, "Deleting from bookslist book: " + book.GetData().name);

            mBooksList.remove(book);

        }
        //Add new items to the list
        for(AccountStorageBookData book : add_candidates)
        {
            if(book.GetData()!=null)
                Log.d(LOG_TAG, "Adding to books: " + book.GetData().name);
            // Added books go after the retained ones, so new ids appear at the end of the list.
            mBooksList.add(book);
        }
        return list_changed;
    }

    /**
     * This does not notify the adapter, so callers must do it. AddBookToUpdateView and the
     * collection callback both do.
     */
    public void AddBookToUpdateList(String book_id)
    {

        //Add book to update list
        AccountStorageBookData book = new AccountStorageBookData(book_id, mContext);
        book.RegisterBookInfoChangeNotification();
        book.SetListener(this);
        mBooksList.add(book);
    }

    /**
     * Replaces mBooksList with the caller's list and builds a new adapter over it. Books in that
     * list are not registered for notifications here. A null argument leaves the current list and
     * adapter unchanged.
     */
    public void loadBooksList(ArrayList<AccountStorageBookData> books_list)
    {
        if(books_list!=null)
        {
            mBooksList = books_list;
            mUpdateListAdapter = new AccountUpdateBooksAdapter(mContext, R.layout.account_update_list_row, R.layout.account_storage_list_desc_row, mBooksList);
            mUpdateListView.setAdapter(mUpdateListAdapter);
            mUpdateListView.setGroupIndicator(null);
            mUpdateListView.setOnGroupClickListener(this);
        }
        else
            Log.d(LOG_TAG, "books_list null");

    }

    public void LoadBooksInfo()
    {


    }




    public void onUpdateAll()
    {

    }

    public void onUpdateBook(AccountStorageBookData book)
    {

    }

    /**
     * Returning false lets ExpandableListView run its default expand and collapse for the group.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        Log.d(LOG_TAG, "GroupClick registered");
        return false;
    }

    /**
     * Adds one book and refreshes the list straight away. The adapter must already exist, so
     * LoadUpdateList or loadBooksList has to run first.
     */
    public void AddBookToUpdateView(String book_id)
    {
        AddBookToUpdateList(book_id);
        mUpdateListAdapter.notifyDataSetChanged();
    }

    /**
     * Any book change refreshes the whole list; book_id is not used.
     */
    @Override
    public void OnBookChanged(String book_id)
    {
        mUpdateListAdapter.notifyDataSetChanged();
    }

    /**
     * Progress is forwarded to the adapter by book id without a full refresh.
     */
    @Override
    public void OnBookProgressChanged(String book_id, int progress)
    {
        //update the progress of the specified book
        mUpdateListAdapter.updateProgress(book_id, progress);
    }

    @Override
    public void OnBookUpdateAvailable(String book_id)
    {
    }


    @Override
    public void onClick(View v)
    {
        // Both buttons share this listener, so the clicked view is identified by reference.
        if (v == mTButtonAutoUpdate)
        {
            Log.d(LOG_TAG, "Auto Update button toggled");
            // The toggle has already flipped when onClick runs, so isChecked is the new setting
            // sent to the backend. mIsAutoUpdateEnabled and the note change only when the setting
            // notification comes back.
            ReaderStoreUiBackEnd.OperationResultCallback set_auto_update_callback = new ReaderStoreUiBackEnd.OperationResultCallback()
            {
                @Override
                public void call(UnityInteropError error)
                {
                    if(error!=null)
                    {
                        Log.d(LOG_TAG, "set_auto_update_callback: register unsuccessful");
                        Log.d(LOG_TAG, "set_auto_update_callback: error: " + error.msg);
                    }

                    else
                        Log.d(LOG_TAG, "set_auto_update_callback: register successful");
                }
            };
            ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().setUserSetting(mTButtonAutoUpdate.isChecked(), set_auto_update_callback, true);
        }
        else if (v == mUpdateAllButton)
        {
            Log.d(LOG_TAG, "Update All button pressed");
            GeneralQuestionDialogFragment generalQuestionDialog = new GeneralQuestionDialogFragment();
            generalQuestionDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    // Only the "YES" button starts the update; any other button name just
                    // dismisses the dialog.
                    if (buttonName.equals("YES"))
                    {
                        OnUpdateAllBooks(dialog);
                    } else
                    {
                        dialog.dismiss();

                    }
                }
            });
            generalQuestionDialog.setQuestionString("Are you sure you want to update all books?");

            // A listener that is not an AccountFragment makes this cast throw. A null listener
            // reaches the log branch, and no dialog is shown.
            AccountFragment parentFragment = (AccountFragment)  mListener;

            if(parentFragment!=null)
            {
                generalQuestionDialog.show(parentFragment.getFragmentManager(), "Update all books dialog");
            }
            else
            {
                Log.d(LOG_TAG, "parentFragment null");
            }
        }


    }

    /**
     * Asks the backend to update every book's revision, then dismisses the dialog at once without
     * waiting for the result callback, which only logs.
     */
    public void OnUpdateAllBooks(ReaderDialogFragment dialog)
    {
        ReaderStoreUiBackEnd.OperationResultCallback update_all_callback = new ReaderStoreUiBackEnd.OperationResultCallback()
        {
            @Override
            public void call(UnityInteropError error)
            {
                Log.d(LOG_TAG, "update_all_callback received ");
                if(error == null)
                    Log.d(LOG_TAG, "update_all_callback: register successful");
                else
                {
                    Log.d(LOG_TAG, "update_all_callback: register unsuccessful");
                    Log.d(LOG_TAG, "update_all_callback: error: " + error.msg);
                }
            }
        };
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().updateAllBookRevision(update_all_callback, true);
        dialog.dismiss();
    }

    public void setListener(AccountUpdateView.UpdateViewListener listener)
    {
        mListener = listener;
    }
}
