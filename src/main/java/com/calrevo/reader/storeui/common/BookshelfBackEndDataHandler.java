/*
 * Keeps the bookshelf's data in step with the store back end. Construction registers for the
 * display collection list, and each non-empty delivery registers change notifications for up to
 * the first four library lists by ID. Every library list notification replaces the single current
 * list that the grid adapter reads from and records that list's name. Once a name is recorded for
 * every collection ID, it asks the adapter to redraw. The map of handles by list ID stops
 * duplicate registrations and lets all of them be released together before another list is chosen.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookshelfBackEndDataHandler {
    /**
     * Collection IDs from the latest non-empty display collection notification; null until one
     * arrives. The bookshelf popup builds its buttons from this same list object.
     */
    List<String> mDisplayCollectionIDs;
    // names of the display collections, in the order their lists arrive
    List<String> mDisplayCollectionNames = new ArrayList<String>();
    // current library list user selected
    ReaderStoreUiBackEndDataType.RDLibraryList mLibraryList;

    /**
     * Adapter told to redraw once every collection has delivered a list.
     */
    BookshelfPageGridViewAdapter mParent;
    Context mContext;
    // cache notification handle
    UnityInteropCallbackManager.RegisteredCallbackHandle mDisplayCollectionNotificationHandle;
    // notification handles of the registered library lists, by list ID
    Map<String, UnityInteropCallbackManager.RegisteredCallbackHandle> mLibraryListNotificationHandles =
            new HashMap<String, UnityInteropCallbackManager.RegisteredCallbackHandle>();

    /**
     * mContext must be a ReaderStoreUiMainActivity, since registration casts it to reach the back
     * end.
     */
    public BookshelfBackEndDataHandler(Context c, BookshelfPageGridViewAdapter adapter) {

        mContext = c;
        mParent = adapter;

        // Runs last, after both fields are set, because the registration casts mContext and its
        // callbacks call mParent.
        RegisterAndGetDisplayCollection();
    }

    /**
     * Takes an index into sampleProductIds, not a grid position; the adapter subtracts the
     * owned-book count before calling.
     */
    public String getProductIdAtPosition(int position) {
        return mLibraryList.sampleProductIds[position];
    }
    /**
     * Takes an index into ownedAndDownloadedBookIds; the adapter sends only positions below that
     * array's length here.
     */
    public String getBookIdAtPosition(int position) {
        return mLibraryList.ownedAndDownloadedBookIds[position];
    }

    /**
     * Books plus samples, e.g. 3 owned and 2 samples give 5; 0 until the first library list
     * arrives, which leaves the adapter with just its more cell.
     */
    public int getTotalCount() {
        return (null != mLibraryList)
                ? (mLibraryList.sampleProductIds.length
                + mLibraryList.ownedAndDownloadedBookIds.length)
                : 0;
    }

    private void RegisterAndGetDisplayCollection() {
        // This callback only writes the registration's outcome to the log; the collection IDs
        // arrive through the notification callback below.
        ReaderStoreUiBackEnd.OperationResultCallback resultCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {

                Log.e("BookshelfBackEndDataHandler", "enter DisplayCollectionChangedNotificationCallback");

                if(error != null){
                    Log.e("BookshelfBackEndDataHandler", "call DisplayCollectionChangedNotificationCallback failed");
                }else{
                    Log.e("BookshelfBackEndDataHandler", "call DisplayCollectionChangedNotificationCallback success");
                }
            }
        };
        ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback notificationCallback = new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback() {
            @Override
            public void call(List<String> list_collection) {

                Log.e("BookshelfBackEndDataHandler", "enter DisplayCollectionChangedNotificationCallback");
                Log.e("BookshelfBackEndDataHandler", list_collection.toString());
                // An empty delivery is ignored, so the IDs from the previous one, or null, stay in
                // place.
                if(list_collection.size()>0) {
                    mDisplayCollectionIDs = list_collection;
                    // register at most the first 4 library lists
                    for(int i=0; i<4 && i<list_collection.size(); i++){
                        // IDs already in the handle map are skipped there, so a repeated delivery
                        // of the same IDs adds no registrations.
                        RegisterAndGetLibraryListById(list_collection.get(i));
                    }
                }
            }
        };
        // Registers callback that returns the list of displayCollections to be used by the Bookshelf Main Page
        UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().registerDisplayLibraryListCollectionChangedNotification(resultCallback, notificationCallback, true);
        // This handle is kept apart from the library list map, so UnregisterNotificationHandle
        // leaves the display collection registration in place.
        mDisplayCollectionNotificationHandle = notificationCallbackHandle;
    }
    /// <summary>
    /// Register and Get LibraryList by Id
    /// </summary>
    /// <param name="listId">library list ID string.</param>
    public void RegisterAndGetLibraryListById(final String listId )
    {
        // Registration is skipped while listId is registered. UnregisterNotificationHandle
        // releases every registration, so that a later request registers again.
        if(!mLibraryListNotificationHandles.containsKey(listId)) {
            ReaderStoreUiBackEnd.OperationResultCallback resultCallback =
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                @Override
                public void call(UnityInteropError error) {
                    Log.e("BookshelfBackEndDataHandler", "enter LibraryListChangedNotificationCallback");
                    if(error != null){
                        Log.e("BookshelfBackEndDataHandler", "call LibraryListChangedNotificationCallback failed");
                    }else{
                        Log.e("BookshelfBackEndDataHandler", "call LibraryListChangedNotificationCallback success");
                    }
                }
            };

            ReaderStoreUiBackEnd.LibraryListChangedNotificationCallback notificationCallback =
                    new ReaderStoreUiBackEnd.LibraryListChangedNotificationCallback() {
                @Override
                public void call(ReaderStoreUiBackEndDataType.RDLibraryList libraryList) {

                    Log.e("BookshelfBackEndDataHandler", "*************************/n" + "enter LibraryListChangedNotificationCallback Result");
                    Log.e("BookshelfBackEndDataHandler", "size = " + libraryList.sampleProductIds.length + " " + libraryList.sampleProductIds.toString());
                    // Whichever list notifies last becomes the one the grid shows; the handler
                    // keeps one list, not one per collection.
                    mLibraryList = libraryList;
                    // Names are appended until there is one per ID: with three IDs the first three
                    // deliveries add a name and later ones add none.
                    if(mDisplayCollectionNames.size() < mDisplayCollectionIDs.size()) {
                        mDisplayCollectionNames.add(mLibraryList.name);
                    }
                    // The redraw starts with the delivery that completes the names, e.g. the third
                    // of three, and then follows every later delivery.
                    if (mDisplayCollectionNames.size() >= mDisplayCollectionIDs.size()) {
                        mParent.notifyDataSetChanged();
                    }
                }
            };
            UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
                    ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().
                    registerLibraryListChangedNotification(listId, resultCallback, notificationCallback, true);

            // The handle is stored right after the call, without waiting for the result callback.
            mLibraryListNotificationHandles.put(listId, notificationCallbackHandle);
        }
    }

    /**
     * Releases every library list registration. The handles are dropped at once, so a list asked
     * for next registers again. A handle whose release fails is kept, unless its list has
     * registered again since.
     */
    public void UnregisterNotificationHandle() {

        // Loops over a copy, so a failure callback that puts a handle back into the map cannot
        // change the collection being iterated.
        for(final Map.Entry<String, UnityInteropCallbackManager.RegisteredCallbackHandle> handle
                : new HashMap<String, UnityInteropCallbackManager.RegisteredCallbackHandle>(mLibraryListNotificationHandles).entrySet()){
            ReaderStoreUiBackEnd.OperationResultCallback unregisterResultCallback =
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                @Override
                public void call(UnityInteropError error) {
                    Log.e("BookshelfBackEndDataHandler", "enter unregisterResultCallback mLibraryListNotificationHandle");
                    if(error != null){
                        Log.e("BookshelfBackEndDataHandler", "call unregisterResultCallback mLibraryListNotificationHandle failed");
                        if(!mLibraryListNotificationHandles.containsKey(handle.getKey())) {
                            mLibraryListNotificationHandles.put(handle.getKey(), handle.getValue());
                        }
                    }else{
                        Log.e("BookshelfBackEndDataHandler", "call unregisterResultCallback mLibraryListNotificationHandle success");
                    }

                }
            };
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().
                    unregisterLibraryListChangedNotification(handle.getKey(), unregisterResultCallback, handle.getValue(), true);
        }
        mLibraryListNotificationHandles.clear();
    }
}
