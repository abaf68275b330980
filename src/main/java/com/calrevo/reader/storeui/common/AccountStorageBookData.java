/*
 * Keeps the client-side state of one book in account storage: the book record, the installed and
 * installing revisions with their types, the download progress and two flags. State arrives
 * through a book-changed notification registered with the backend, which is reached by casting the
 * context to ReaderStoreUiMainActivity. Each notification picks full or sample revisions by
 * ownership, stores the book, and runs updateBookState, which may register or drop a per-revision
 * progress notification. Progress and book changes are forwarded to the BookListener, so it must
 * be set before notifications arrive, because the callbacks call it without a null check.
 * Download, pause, update and delete requests go to the backend with result callbacks that mostly
 * just log.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;

import java.util.Objects;

public class AccountStorageBookData {

    // Callback IFs
    public interface BookListener {
        /**
         * Called from the progress notification with the book id and the raw progress value, after
         * mDownloadProgress has been updated.
         */
        void OnBookProgressChanged(String bookId, int progress);
        /**
         * Called only after a notification carrying at least one revision has been stored and
         * updateBookState has run.
         */
        void OnBookChanged(String bookId);
        /**
         * Called from checkForUpdates when the latest revision of the installed type is neither
         * installed nor installing.
         */
        void OnBookUpdateAvailable(String bookId);
    }

    // Data
    private ReaderStoreUiBackEndDataType.RDBook mBookData;
    /**
     * Used as the key for backend calls, except UpdateToLatestRevision, which passes
     * mBookData.bookId instead.
     */
    private String mId;
    private Context mContext;
    /**
     * Delete casts this to AccountFragment to reach a fragment manager, so a listener of another
     * type makes Delete throw ClassCastException.
     */
    BookListener mListener;
    /**
     * Written both by updateBookState from the installing revision and by each progress
     * notification.
     */
    private int mDownloadProgress;

    // Revision data
    private ReaderStoreUiBackEndDataType.RDRevision mInstalledRevision;
    /**
     * Set from notifications; updateBookState moves it into mInstalledRevision and clears it once
     * its media state is INSTALLED.
     */
    private ReaderStoreUiBackEndDataType.RDRevision mInstallingRevision;
    /**
     * The installed and installing types are always set to the same value by a notification:
     * FULL_REVISION for owned books, SAMPLE_REVISION otherwise.
     */
    private ReaderStoreUiBackEndDataType.BookRevisionType mInstalledRevisionType;
    private ReaderStoreUiBackEndDataType.BookRevisionType mInstallingRevisionType;

    // Flags
    private boolean mIsDownloadComplete;
    /**
     * Only checkForUpdates sets this to true, and no method here sets it back to false.
     */
    private boolean mIsUpdateAvailable;

    //Register handles
    private UnityInteropCallbackManager.RegisteredCallbackHandle mBookInfoRegisterHandle;
    /**
     * A null handle means no progress registration exists; updateBookState relies on this to avoid
     * registering twice.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mDownloadProgressRegisterHandle;

    // Constructors
    public AccountStorageBookData(ReaderStoreUiBackEndDataType.RDBook inBookData, Context inContext){
        // Revisions, types and flags are not assigned here, so they keep Java defaults (null,
        // false, 0) until a notification arrives.
        mId = inBookData.bookId;
        mBookData = inBookData;
        mContext = inContext;

        mBookInfoRegisterHandle = null;

        mListener = null;
    }

    /**
     * Without a book record, anything that reads mBookData has to wait for the first book-changed
     * notification.
     */
    public AccountStorageBookData(String inId, Context inContext){
        mId = inId;
        mContext = inContext;
        mBookData = null;
        mBookInfoRegisterHandle = null;
        mListener = null;
        mInstalledRevision = null;
        mInstallingRevision = null;
        mInstalledRevisionType = null;
        mInstallingRevisionType = null;
        mIsDownloadComplete = false;
        mIsUpdateAvailable = false;
    }

    // GetData
    public ReaderStoreUiBackEndDataType.RDBook GetData() {return mBookData;}

    // GetId
    public String getId() {return mId;}

    // Get Installed Revision
    public ReaderStoreUiBackEndDataType.RDRevision GetInstalledRevision() {return mInstalledRevision;}

    // Get Installed Revision Type
    public ReaderStoreUiBackEndDataType.BookRevisionType GetInstalledRevisionType() {return mInstalledRevisionType;}

    // Get Installing Revision
    public ReaderStoreUiBackEndDataType.RDRevision GetInstallingRevision() {return mInstallingRevision;}

    // Get Relevant Revision
    public ReaderStoreUiBackEndDataType.RDRevision GetRelevantRevision() {
        // Installed wins over installing: with installed revision 3 and installing revision 4 this
        // returns 3; null only when neither exists.
        ReaderStoreUiBackEndDataType.RDRevision ret_rev;

        if(mInstalledRevision != null) {
            ret_rev = mInstalledRevision;
        } else if (mInstallingRevision != null) {
            ret_rev = mInstallingRevision;
        } else {
            Log.d("AccountStorageBookData", "Both revisions null");
            ret_rev = null;
        }

        return ret_rev;
    }

    // Get Download Progress
    public int GetDownloadProgress() {return mDownloadProgress;}

    // Get Download complete ?
    public boolean isDownloadComplete() {return mIsDownloadComplete;}

    // Get Update available ?
    public boolean isUpdateAvailable() {return mIsUpdateAvailable;};

    //Check for Updates
    public void checkForUpdates() {
        // Compares the latest revision of the installed type against both slots. Example:
        // installed full id A, latest full id B, nothing installing gives isSameRevision(null, B)
        // false, so the flag is set and the listener is told. If B is already installing, it only
        // logs.
        Log.d("AccountStorageBookData","Cheking for updates for book :" + mBookData.name);
        if(mInstalledRevisionType == ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION) {
            // This compares revision ids, not object references, so a separate instance of the
            // latest revision does not count as an update.
            if(!isSameRevision(mInstalledRevision, mBookData.latestSampleRevision)) {
                if(!isSameRevision(mInstallingRevision, mBookData.latestSampleRevision)) {
                    Log.d("AccountStorageBookData", "Sample version update available for book :" + mBookData.name);
                    mIsUpdateAvailable = true;
                    mListener.OnBookUpdateAvailable(mBookData.bookId);
                } else {
                    Log.d("AccountStorageBookData", "Sample version update installing for " + mBookData.name);
                    Log.d("AccountStorageBookData", "mInstalledRevision: " + mInstalledRevision.revisionNumber);
                    Log.d("AccountStorageBookData", "mInstallingRevision: " + mInstallingRevision.revisionNumber);
                }
            }
        } else if(mInstalledRevisionType == ReaderStoreUiBackEndDataType.BookRevisionType.FULL_REVISION) {
            if(!isSameRevision(mInstalledRevision, mBookData.latestFullRevision)) {
                if(!isSameRevision(mInstallingRevision, mBookData.latestFullRevision)) {
                    Log.d("AccountStorageBookData", "Full version update available for book :" + mBookData.name);
                    mIsUpdateAvailable = true;
                    mListener.OnBookUpdateAvailable(mBookData.bookId);
                } else {
                    Log.d("AccountStorageBookData", "Full version update installing for " + mBookData.name);
                    Log.d("AccountStorageBookData", "mInstalledRevision: " + mInstalledRevision.revisionNumber);
                    Log.d("AccountStorageBookData", "mInstallingRevision: " + mInstallingRevision.revisionNumber);
                }
            }
        } else {
            // Reached while no notification has set a revision type yet.
            Log.d("AccountStorageBookData", "No update available for book :" + mBookData.name);
        }
    }

    // Same revision by id
    private static boolean isSameRevision(ReaderStoreUiBackEndDataType.RDRevision a, ReaderStoreUiBackEndDataType.RDRevision b) {
        // Two nulls count as the same revision; one null against a non-null never matches.
        if (a == null || b == null) {
            return a == b;
        }
        // Objects.equals also handles null ids, treating two null ids as equal.
        return Objects.equals(a.revisionId, b.revisionId);
    }

    // Listener
    public void SetListener(BookListener inListener) {mListener = inListener;}

    // Resume Download
    public void ResumeDownload() {
        // Resumes using the installing revision type set by the last notification; the result
        // callback only logs errors and changes no state.
        ReaderStoreUiBackEnd.OperationResultCallback resume_download_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "------resume_download_callback: callback received-----");

                if (error != null) {
                    Log.d("AccountStorageBookData", "resume_download_callback: download call unsuccessful");
                    Log.d("AccountStorageBookData", "resume_download_callback: error: " + error.msg);
                }
            }
        };

        // mContext must be a ReaderStoreUiMainActivity; each backend call here uses the same cast.
        Log.d("AccountStorageBookData", "---Registering resume download_call---");
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().downloadBookRevision(mId, mInstallingRevisionType, resume_download_callback, true);
    }

    /**
     * Sends a stop request for the installing revision type; success and failure are only logged,
     * and the progress registration is left in place.
     */
    public void PauseDownload() {
        ReaderStoreUiBackEnd.OperationResultCallback pause_download_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "------pause_download_callback: callback received-----");

                if (error == null) {
                    Log.d("AccountStorageBookData", "pause_download_callback: download pause successful");
                } else {
                    Log.d("AccountStorageBookData", "pause_download_callback: download pause unsuccessful");
                    Log.d("AccountStorageBookData", "pause_download_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "---Registering Stop download_call---");
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().stopDownloadBookRevision(mId, mInstallingRevisionType, pause_download_callback, true);
    }

    //Update to latest revision
    public void UpdateToLatestRevision(){
        // Downloads using the installed type, so a sample stays a sample; the flag is not cleared
        // here, and new state arrives through the book-changed notification.
        downloadBook(mBookData.bookId, mInstalledRevisionType);
    }

    //Delete Book
    public void Delete() {
        // Create a new delete book dialog
        GeneralQuestionDialogFragment generalQuestionDialog = new GeneralQuestionDialogFragment();
        // The dialog reports the pressed button as a message string, and only "YES" triggers
        // deletion.
        generalQuestionDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String message) {
                // If user presses yes, delete the book
                if (message.equals("YES")) {
                    // Deletion is requested before the dialog is dismissed; any other answer just
                    // dismisses it.
                    onDeleteBook(dialog);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        generalQuestionDialog.setQuestionString("Are you sure you want to delete " + "\"" + mBookData.name + "\"?");
        // The listener doubles as the fragment that hosts the dialog.
        AccountFragment accountFragmentFrag = (AccountFragment) mListener;
        generalQuestionDialog.show(accountFragmentFrag.getFragmentManager(), "Delete book dialog");
    }

    //Delete book onDeletebutton pressed
    private void onDeleteBook(ReaderDialogFragment dialog) {
        // On success only the two revision fields are cleared; the types, mBookData and the flags
        // keep their values.
        ReaderStoreUiBackEnd.OperationResultCallback delete_book_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "------delete_book_callback: callback received-----");

                if (error == null) {
                    Log.d("AccountStorageBookData", "delete_books_callback: delete call successful");
                    mInstalledRevision = null;
                    mInstallingRevision = null;
                } else {
                    Log.d("AccountStorageBookData", "delete_books_callback: delete call unsuccessful");
                    Log.d("AccountStorageBookData", "delete_books_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "---Registering delete_book_call---");
        // Installed type wins over installing type; when both are null, null is passed to the
        // backend.
        ReaderStoreUiBackEndDataType.BookRevisionType revType = null;

        if(mInstalledRevisionType != null) {
            Log.d("AccountStorageBookData", "RevisionType installed");
            revType = mInstalledRevisionType;
        } else if (mInstallingRevisionType != null) {
            Log.d("AccountStorageBookData", "RevisionType installing");
            revType = mInstallingRevisionType;
        } else {
            Log.d("AccountStorageBookData", "RevisionType Null");
            revType = null;
        }

        // Both notifications are unregistered before the delete request, so this object stops
        // tracking the book; the progress one goes first while the revision fields are still set.
        UnregisterFromDownloadProgressChangeNotification();
        UnregisterFromBookChangeNotification();

        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().deleteDownloadBookRevision(mId, revType, delete_book_callback,true);
    }

    //Download book revision
    private void downloadBook(String book_id, ReaderStoreUiBackEndDataType.BookRevisionType type) {
        // Only logs the result; progress and completion arrive later through the book-changed and
        // progress notifications.
        ReaderStoreUiBackEnd.OperationResultCallback download_book_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "------download_books_callback: callback received-----");

                if (error == null) {
                    Log.d("AccountStorageBookData", "download_books_callback: download call successful");
                } else {
                    Log.d("AccountStorageBookData", "download_books_callback: download call unsuccessful");
                    Log.d("AccountStorageBookData", "download_books_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "---Registering download_call---");
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().downloadBookRevision(book_id, type, download_book_callback, true);
    }

    //Download Progress Notification
    public void RegisterDownloadProgressNotification() {

        // Stores the value before notifying, so a listener reading GetDownloadProgress sees the
        // new value.
        ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallback download_progress_callback = new ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallback() {
            @Override
            public void call(int progress) {
                mDownloadProgress = progress;
                Log.d("AccountStorageBookData","Download Progress received: " + progress);

                //Inform listener of change
                mListener.OnBookProgressChanged(mId, progress);
            }
        };

        ReaderStoreUiBackEnd.OperationResultCallback register_progress_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                if (error != null) {
                    Log.d("AccountStorageBookData", "register_progress_callback: register progress unsuccessful");
                    Log.d("AccountStorageBookData", "register_progress_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "---Registering download progress---");

        // Keyed by the installing revision id, not the book id, so mInstallingRevision must be
        // non-null here; the handle is kept for unregistering.
        mDownloadProgressRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerBookRevisionDownloadProgressChangedNotification(mInstallingRevision.revisionId, register_progress_callback, download_progress_callback, true);
    }

    //Book Info Change notification
    public void RegisterBookInfoChangeNotification() {
        // Registers for changes to this book id; each change goes through the callback below into
        // the revision fields and updateBookState.
        Log.d("AccountStorageBookData", "Getting info for book id: " + mId);

        //Book data callback for registered book ids
        ReaderStoreUiBackEnd.BookChangedNotificationCallback book_info_callback = new ReaderStoreUiBackEnd.BookChangedNotificationCallback() {
            @Override
            public void call(ReaderStoreUiBackEndDataType.RDBook book) {
                Log.d("AccountStorageBookData", "book_info_callback: data received");
                if (book == null) {
                    Log.d("AccountStorageBookData", "book_info_callback: No book info!");
                } else {
                    Log.d("AccountStorageBookData", "book_info_callback: received book info for: " + book.bookId);
                    Log.d("AccountStorageBookData", "book_info_callback: book name: " + book.name);
                    // A record with all four revisions null is treated as a deleted book: nothing
                    // is stored, the listener is not told, and the previous state remains.
                    if(book.installedSampleRevision == null && book.installedFullRevision == null && book.installingSampleRevision == null && book.installingFullRevision == null){
                        //deleted book notification
                        Log.d("AccountStorageBookData", "book_data_callback: deleted book notifcation: " + book.bookId);
                    } else {
                    //Determine native revision type
                    if(book.currentlyOwned){
                        // Owned books track full revisions. Example: owned, installedFull null,
                        // installingFull R gives installed null, installing R, both types
                        // FULL_REVISION.
                        mInstalledRevision = book.installedFullRevision;
                        mInstalledRevisionType = ReaderStoreUiBackEndDataType.BookRevisionType.FULL_REVISION;
                        mInstallingRevision = book.installingFullRevision;
                        mInstallingRevisionType = ReaderStoreUiBackEndDataType.BookRevisionType.FULL_REVISION;
                    } else {
                        // Non-owned books track sample revisions; all four fields are set before
                        // updateBookState runs, because it reads them.
                        mInstalledRevision = book.installedSampleRevision;
                        mInstalledRevisionType = ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION;
                        mInstallingRevision = book.installingSampleRevision;
                        mInstallingRevisionType = ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION;
                    }

                    //Store received Book Data
                    mBookData = book;

                    //Update book state
                    updateBookState();

                    // Inform listener of updated book
                    mListener.OnBookChanged(book.bookId);
                    }
                }
            }
        };

        //Book Info registration callback
        ReaderStoreUiBackEnd.OperationResultCallback bookInfo_register_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "bookInfo_register_callback: callback received");

                if (error == null) {
                    Log.d("AccountStorageBookData", "bookInfo_register_callback: registration succesful");
                } else {
                    Log.d("AccountStorageBookData", "bookInfo_register_callback: registration unsuccesful");
                    Log.d("AccountStorageBookData", "bookInfo_register_callback: error received: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "registering getBookInfo");

        // The handle is kept so UnregisterFromBookChangeNotification can disable and release it.
        mBookInfoRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerBookChangedNotification(mId, bookInfo_register_callback, book_info_callback, true);

    }

    //Unregister book info callbacks
    public void UnregisterFromBookChangeNotification() {
        ReaderStoreUiBackEnd.OperationResultCallback unregister_bookInfo_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "unregister_bookinfo_callback received ");
                if (error == null) {
                    Log.d("AccountStorageBookData", "unregister_bookinfo_callback: unregister successful");
                } else {
                    Log.d("AccountStorageBookData", "unregister_bookinfo_callback: unregister unsuccessful");
                    Log.d("AccountStorageBookData", "unregister_bookinfo_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountStorageBookData", "Unregistering from book change notification");

        // The guard makes repeated calls harmless; the handle is disabled and cleared right away,
        // not in the result callback.
        if(mBookInfoRegisterHandle != null && mId != null) {
            mBookInfoRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().unregisterBookChangedNotification(mId, unregister_bookInfo_callback, mBookInfoRegisterHandle, true);
            mBookInfoRegisterHandle = null;
        }
    }

    //Unregister book revision progress change callback
    public void UnregisterFromDownloadProgressChangeNotification(){
        ReaderStoreUiBackEnd.OperationResultCallback unregister_progress_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountStorageBookData", "unregister_progress_callback received ");
                if (error == null) {
                    Log.d("AccountStorageBookData", "unregister_progress_callback: unregister successful");
                    // The progress handle is cleared only on a successful unregister; until then
                    // updateBookState will not register progress again.
                    mDownloadProgressRegisterHandle = null;
                } else {
                    Log.d("AccountStorageBookData", "unregister_progress_callback: unregister unsuccessful");
                    Log.d("AccountStorageBookData", "unregister_progress_callback: error: " + error.msg);
                }
            }
        };

        ReaderStoreUiBackEndDataType.RDRevision progressRevision;

        // Falls back to the installed revision because updateBookState moves the installing
        // revision into the installed slot just before unregistering, so the id still matches the
        // registration.
        if(mInstallingRevision != null) {
            progressRevision = mInstallingRevision;
        } else {
            progressRevision = mInstalledRevision;
        }

        Log.d("AccountStorageBookData", "Unregistering from book progress notification");

        // With a handle present, progressRevision must be non-null, since its revisionId is read.
        if (mDownloadProgressRegisterHandle != null) {
            mDownloadProgressRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().unregisterBookRevisionDownloadProgressChangedNotification(progressRevision.revisionId, unregister_progress_callback, mDownloadProgressRegisterHandle, true);
        }
    }

    //Update Book Status
    private void updateBookState() {
        // Does nothing without an installing revision. Otherwise it copies that revision's
        // progress and clears the complete flag. INSTALLED promotes it to installed and drops
        // progress tracking; the four download states make sure progress is registered.
        if (mInstallingRevision != null) {
            mIsDownloadComplete = false;
            mDownloadProgress = mInstallingRevision.downloadProgress;
            if (mInstallingRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.INSTALLED) {
                Log.d("AccountStorageBookData", "Book Installed");
                mIsDownloadComplete = true;
                mInstalledRevision = mInstallingRevision;
                mInstalledRevisionType = mInstallingRevisionType;
                mInstallingRevision = null;
                mInstallingRevisionType = null;
                // Runs after the promotion, so the unregister finds the finished revision in the
                // installed slot.
                UnregisterFromDownloadProgressChangeNotification();
            } else if (mInstallingRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.DOWNLOAD_WAITING
                    || mInstallingRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.DOWNLOADING
                    || mInstallingRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.INSTALLING
                    || mInstallingRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.PARTIALLY_DOWNLOADED) {
                //Register callback to get progress if not already present
                if(mDownloadProgressRegisterHandle == null) {
                    // Registered only once per handle, since every notification in a download
                    // state passes through here.
                    RegisterDownloadProgressNotification();
                }
            }
        }
    }
}
