/*
 * Static helpers that derive store-cell state from a book: which revision counts, what its media
 * state is, what the cell button says and whether it can be pressed. Owned books are judged by
 * their full revisions and other books by their sample revisions, in the order installed,
 * installing, latest. getFullCategoryFromFeatureCategory also builds a full category for a
 * featured one and subscribes it to back-end list changes.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.util.Log;

import com.calrevo.reader.R;

public class ReaderStoreUiStorePageUtils {

    /**
     * Returns null when none of the three revisions exists, which getCategoryCellButtonText maps
     * to the learn-more label for books not owned.
     */
    public static ReaderStoreUiBackEndDataType.MediaState getBookRevisionMediaState(ReaderStoreUiBackEndDataType.RDBook book) {

        ReaderStoreUiBackEndDataType.MediaState book_revision_media_state = null;

        // An installed revision wins over an installing one, which wins over the latest. For
        // example, an owned book with an installed full revision reports that revision's state
        // even while another full revision is installing.
        if (book.currentlyOwned) {

            if (book.installedFullRevision != null) {
                book_revision_media_state = book.installedFullRevision.mediaState;
            }
            else if (book.installingFullRevision != null) {
                book_revision_media_state = book.installingFullRevision.mediaState;
            }
            else if (book.latestFullRevision != null) {
                book_revision_media_state = book.latestFullRevision.mediaState;
            }

        }
        else {

            if (book.installedSampleRevision != null) {
                book_revision_media_state = book.installedSampleRevision.mediaState;
            }
            else if (book.installingSampleRevision != null) {
                book_revision_media_state = book.installingSampleRevision.mediaState;
            }
            else if (book.latestSampleRevision != null) {
                book_revision_media_state = book.latestSampleRevision.mediaState;
            }

        }

        return book_revision_media_state;

    }

    /**
     * Makes the same choice as getBookRevisionMediaState but returns the revision itself; the
     * result is null when the chosen branch has no revision.
     */
    public static ReaderStoreUiBackEndDataType.RDRevision getBookRevision(ReaderStoreUiBackEndDataType.RDBook book) {

        ReaderStoreUiBackEndDataType.RDRevision book_revision = null;

        if (book.currentlyOwned) {

            if (book.installedFullRevision != null) {
                book_revision = book.installedFullRevision;
            }
            else if (book.installingFullRevision != null) {
                book_revision = book.installingFullRevision;
            }
            else {
                book_revision = book.latestFullRevision;
            }

        }
        else {

            if (book.installedSampleRevision != null) {
                book_revision = book.installedSampleRevision;
            }
            else if (book.installingSampleRevision != null) {
                book_revision = book.installingSampleRevision;
            }
            else if (book.latestSampleRevision != null) {
                book_revision = book.latestSampleRevision;
            }

        }

        return book_revision;

    }

    /**
     * The checks run in order and the first match wins. For example, a book not owned whose sample
     * is NOT_DOWNLOADED gets the try-sample label, while an owned book whose full revision is
     * DOWNLOADING passes the owned checks and gets pause download. Any other mix returns null,
     * such as an owned book with no full revision.
     */
    public static String getCategoryCellButtonText(Context context, ReaderStoreUiBackEndDataType.RDBook book) {

        String button_text = null;
        ReaderStoreUiBackEndDataType.MediaState book_revision_media_state = getBookRevisionMediaState(book);

        boolean is_own_book = book.currentlyOwned;

        if (!is_own_book && book_revision_media_state == null){
            // The resource text is cast to String, so these strings must be plain text without
            // styling spans.
            button_text = (String)context.getResources().getText(R.string.cell_button_label_learn_more);
        }
        else if (!is_own_book && book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.NOT_DOWNLOADED) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_try_sample);
        }
        else if (!is_own_book && book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.INSTALLED) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_open_sample);
        }
        else if (is_own_book && book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.NOT_DOWNLOADED) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_download);
        }
        else if (is_own_book && book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.INSTALLED) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_read);
        }
        else if (book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.DOWNLOADING || book_revision_media_state== ReaderStoreUiBackEndDataType.MediaState.DOWNLOAD_WAITING) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_pause_download);
        }
        else if (book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.PARTIALLY_DOWNLOADED) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_resume_download);
        }
        else if (book_revision_media_state == ReaderStoreUiBackEndDataType.MediaState.INSTALLING) {
            button_text = (String)context.getResources().getText(R.string.cell_button_label_installing);
        }

        return button_text;

    }

    /**
     * The context must be the store's main activity, because it is cast to reach the back end.
     * Each call registers a new change notification, and its handle is stored on the returned
     * category.
     */
    public static ReaderStoreUiStorePageFullCategory getFullCategoryFromFeatureCategory(final Context context, final ReaderStoreUiStorePageFeatureCategory feature_category) {

        final ReaderStoreUiStorePageFullCategory full_category;

        // Without an associated list, the featured list itself is shown at once and watched for
        // changes under its curated id.
        if (feature_category.getProductList().associatedProductListId == null) {

            final ReaderStoreUiStorePageFullCategory full_category_temp = new ReaderStoreUiStorePageFullCategory(context, feature_category.getProductList(), null);

            UnityInteropCallbackManager.RegisteredCallbackHandle notification_handle = ((ReaderStoreUiMainActivity) context).getReaderStoreUiBackEnd().registerProductListChangedNotification(
                    feature_category.getProductList().curatedProductListId,

                    new ReaderStoreUiBackEnd.OperationResultCallback() {

                        @Override
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreFragment", "Failed to registerProductListChangedNotification");
                            }
                        }

                    },

                    new ReaderStoreUiBackEnd.ProductListChangedNotificationCallback() {

                        @Override
                        public void call(ReaderStoreUiBackEndDataType.RDProductList product_list) {
                            // Each delivered list rebuilds the grid adapter and notifies the
                            // category's update listeners.
                            full_category_temp.setProductList(product_list);
                        }

                    },

                    true);

            full_category_temp.setHandle(notification_handle);
            full_category = full_category_temp;

        }
        else {

            // With an associated list, the full category starts with a null product list and gets
            // content only when the notification callback delivers the associated list.
            final ReaderStoreUiStorePageFullCategory full_category_temp = new ReaderStoreUiStorePageFullCategory(context, null, null);

            Log.e("test", "get full category id: " + feature_category.getProductList().associatedProductListId + "from feature category id: " + feature_category.getProductList().curatedProductListId);

            UnityInteropCallbackManager.RegisteredCallbackHandle notification_handle = ((ReaderStoreUiMainActivity) context).getReaderStoreUiBackEnd().registerProductListChangedNotification(
                    feature_category.getProductList().associatedProductListId,

                    new ReaderStoreUiBackEnd.OperationResultCallback() {

                        @Override
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreFragment", "Failed to registerProductListChangedNotification");
                            }
                        }

                    },

                    new ReaderStoreUiBackEnd.ProductListChangedNotificationCallback() {

                        @Override
                        public void call(ReaderStoreUiBackEndDataType.RDProductList product_list) {

                            Log.e("test", "ProductListChangedNotificationCallback: " + product_list.curatedProductListId);

                            full_category_temp.setProductList(product_list);
                        }

                    },

                    true);

            full_category_temp.setHandle(notification_handle);
            full_category = full_category_temp;

        }

        return full_category;

    }

    /**
     * The button is disabled only while the installing revision of the relevant kind (full if
     * owned, sample otherwise) is in the INSTALLING state. Every other case leaves it enabled,
     * including a missing installing revision.
     */
    public static boolean isButtonEnabled(ReaderStoreUiBackEndDataType.RDBook book) {

        boolean is_button_enabled = true;

        if (book.currentlyOwned) {

            if (
                    book.installingFullRevision != null
                            && book.installingFullRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.INSTALLING
                    ) {
                is_button_enabled = false;
            }

        }
        else {

            if (
                    book.installingSampleRevision != null
                            && book.installingSampleRevision.mediaState == ReaderStoreUiBackEndDataType.MediaState.INSTALLING
                    ) {
                is_button_enabled = false;
            }

        }

        return is_button_enabled;

    }

}
