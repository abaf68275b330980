/*
 * A store grid cell that shows one book as either a large cover ("coverflow") group or a small
 * thumbnail group, with a progress button, and turns taps into download, stop, open or detail
 * actions on the store back end. After inflation, registerProductChangedNotification builds one
 * image loader per group and subscribes to product updates. A BOOK product then starts a book
 * subscription, and each book update refreshes the title, the button and, through
 * updateButtonState, which group is shown, which image loads and whether download progress is
 * followed. The three registration handles and the ids mProductId, mBookId and mRevisionId are the
 * shared state. cleanUp releases them and restores the placeholder look so the cell can be bound
 * again.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.ReaderDialogFragment.OnDialogButtonClickListener;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.BookChangedNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OnLaunchedCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OperationResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.ProductChangedNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.BookRevisionType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.MediaState;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.ProductType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDBook;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDRevision;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader.ImageSize;

/**
 * mContext has to be a ReaderStoreUiMainActivity, because every back-end, analytics and fragment
 * call below casts it to that class or to Activity.
 */
public class StoreGridViewCellView extends RelativeLayout {

    /**
     * Cast on each use rather than stored typed, so a Context of any other class fails with
     * ClassCastException at the first registration or tap, not at construction.
     */
    Context mContext;

    /**
     * Cover group, shown in every media state except INSTALLED and dimmed to 0.35 alpha while a
     * download is running, waiting, partial or installing.
     */
    View mCoverflowView;
    ImageView mCoverflowBookIconPlaceholder;
    ImageView mCoverflowBookIcon;
    TextView mCoverflowBookIconPlaceholderTitleTextView;
    ProgressBar mCoverflowBookIconPlaceholderProgressBar;
    /**
     * Created in registerProductChangedNotification and nulled in cleanUp; updateButtonState
     * dereferences it, so a book update can only be handled between those two calls.
     */
    ImageLoader mCoverflowImageLoader;

    /**
     * Thumbnail group, made visible only for MediaState.INSTALLED.
     */
    View mThumbnailView;
    ImageView mThumbnailBookIconPlaceholder;
    ImageView mThumbnailBookIcon;
    TextView mThumbnailBookIconPlaceholderTitleTextView;
    ProgressBar mThumbnailBookIconPlaceholderProgressBar;
    /**
     * Built with no title view, unlike the cover loader, so the thumbnail placeholder shows no
     * title through the loader.
     */
    ImageLoader mThumbnailImageLoader;

    /**
     * Action button with an embedded progress bar that holds the download percentage; its
     * visibility follows the media state in updateButtonState.
     */
    ProgressBarButton mButton;
    String mProductId;
    ProductChangedNotificationCallback mProductNotificationCallback;
    /**
     * Non-null while a product subscription is active; unregisterProductChangedNotification
     * disables it and sets it back to null.
     */
    UnityInteropCallbackManager.RegisteredCallbackHandle mProductNotificationHandle;

    /**
     * Book the cell is subscribed to; compared with product.bookId to decide on resubscription and
     * with book.bookId before a progress subscription is restarted.
     */
    String mBookId;
    BookChangedNotificationCallback mBookNotificationCallback;
    /**
     * A null value is the "no book subscription" flag that the product callback checks before
     * registering one.
     */
    UnityInteropCallbackManager.RegisteredCallbackHandle mBookNotificationHandle;

    /**
     * Revision whose download progress is followed; both this id and mDownloadNotificationHandle
     * must be non-null for any unregistration to run.
     */
    String mRevisionId;
    /**
     * State from the latest book update; the click listener reads this field when the tap happens,
     * so a later update changes what an earlier listener does.
     */
    MediaState mediaState;
    String mBookName;
    boolean mIsFreeBook;
    /**
     * Boxed but initialised to false, so the unboxing in the "Y"/"N" checks meets null only if
     * null is assigned.
     */
    Boolean mIsFreeCategory = false;
    /**
     * These three analytics fields go unchanged into AnalyticsCatalogItemActionSource for
     * download-start and book-open events.
     */
    String mProductListId;
    String mProductListName;
    String mActionSource;
    /**
     * Revision string of the sample or full revision picked in bookOperation, sent with the
     * download-start event.
     */
    String mRevisionString;
    /**
     * Set on each tap and read again inside the asynchronous download callback, so the event
     * reports the type chosen by the latest tap.
     */
    BookRevisionType mRevisionType;
    UnityInteropCallbackManager.RegisteredCallbackHandle mDownloadNotificationHandle;

    /**
     * Operation codes chosen in bookOperation; the starting value -1 matches none of them, so that
     * tap does nothing.
     */
    private final int OPERATION_DOWNLOAD = 0;
    private final int OPERATION_STOP = 1;
    private final int OPERATION_OPEN = 2;
    private final int OPERATION_LEARN_MORE = 3;

    /**
     * Views are looked up only in onFinishInflate, so a cell built in code without inflating keeps
     * null view fields and fails in cleanUp or updateButtonState.
     */
    public StoreGridViewCellView(Context context)
    {
        super(context);
        mContext = context;
    }

    public StoreGridViewCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public StoreGridViewCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Child views exist only once inflation is finished, which is why the lookups run here and not
     * in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initSetup();
    }

    /**
     * Replaces the default forwarding: a press on the cell reaches only children that enable
     * duplicateParentState, and all other children keep their own pressed state.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.isDuplicateParentStateEnabled()) {
                this.getChildAt(i).setPressed(pressed);
            }
        }
    }

    /**
     * Each id must exist in the inflated layout; a missing one leaves a null field that fails
     * later in cleanUp or updateButtonState.
     */
    private void initSetup() {
        mCoverflowBookIconPlaceholder = (ImageView) findViewById(R.id.store_item_coverflow_book_icon_placeholder);
        mCoverflowBookIcon = (ImageView) findViewById(R.id.store_item_coverflow_book_icon);
        mCoverflowBookIconPlaceholderTitleTextView = (TextView) findViewById(R.id.store_item_coverflow_book_icon_placeholder_title_text_view);
        mCoverflowBookIconPlaceholderProgressBar = (ProgressBar) findViewById(R.id.store_item_coverflow_book_icon_placeholder_progress_bar);

        mThumbnailBookIconPlaceholder = (ImageView) findViewById(R.id.store_item_thumbnail_book_icon_placeholder);
        mThumbnailBookIcon = (ImageView) findViewById(R.id.store_item_thumbnail_book_icon);
        mThumbnailBookIconPlaceholderTitleTextView = (TextView) findViewById(R.id.store_item_thumbnail_book_icon_placeholder_title_text_view);
        mThumbnailBookIconPlaceholderProgressBar = (ProgressBar) findViewById(R.id.store_item_thumbnail_book_icon_placeholder_progress_bar);

        mCoverflowView = findViewById(R.id.store_item_coverflow_view);
        mThumbnailView = findViewById(R.id.store_item_thumbnail_view);
        mButton = (ProgressBarButton) findViewById(R.id.store_item_button);
    }

    /**
     * Unregistration runs first because the three unregister methods need mRevisionId, mBookId and
     * mProductId, which are cleared only at the end; clearing them earlier would make the guards
     * skip the back-end calls.
     */
    public void cleanUp() {
        unregisterBookRevisionDownloadProgressChangedNotification();
        unregisterBookChangedNotification();
        unregisterProductChangedNotification();

        // Loaders are cancelled and dropped so the next registration builds a fresh pair for the
        // new product.
        if (mCoverflowImageLoader != null) {
            mCoverflowImageLoader.cancel();
            mCoverflowImageLoader = null;
        }

        if (mThumbnailImageLoader != null) {
            mThumbnailImageLoader.cancel();
            mThumbnailImageLoader = null;
        }

        // Restores the NOT_DOWNLOADED look: cover shown at full opacity, thumbnail and button
        // hidden, placeholders visible and real icons hidden.
        mCoverflowView.setVisibility(View.VISIBLE);
        mThumbnailView.setVisibility(View.INVISIBLE);
        mButton.setVisibility(View.INVISIBLE);

        mCoverflowBookIconPlaceholder.setImageResource(R.drawable.store_item_coverflow_placeholder);
        mCoverflowBookIconPlaceholder.setVisibility(View.VISIBLE);
        mCoverflowBookIcon.setVisibility(View.INVISIBLE);

        mThumbnailBookIconPlaceholder.setImageResource(R.drawable.store_item_coverflow_placeholder);
        mThumbnailBookIconPlaceholder.setVisibility(View.VISIBLE);
        mThumbnailBookIcon.setVisibility(View.INVISIBLE);

        mCoverflowView.setAlpha(1.0f);
        mCoverflowBookIconPlaceholder.setAlpha(1.0f);
        mThumbnailView.setAlpha(1.0f);
        mThumbnailBookIconPlaceholder.setAlpha(1.0f);

        mCoverflowBookIconPlaceholderTitleTextView.setText("");
        mThumbnailBookIconPlaceholderTitleTextView.setText("");

        mCoverflowBookIconPlaceholderTitleTextView.setVisibility(View.VISIBLE);
        mThumbnailBookIconPlaceholderTitleTextView.setVisibility(View.VISIBLE);

        mCoverflowBookIconPlaceholderTitleTextView.setAlpha(1.0f);
        mThumbnailBookIconPlaceholderTitleTextView.setAlpha(1.0f);

        mCoverflowBookIconPlaceholderProgressBar.setVisibility(View.VISIBLE);
        mThumbnailBookIconPlaceholderProgressBar.setVisibility(View.VISIBLE);

        // The placeholder progress bars return to their faint 0.2 alpha.
        mCoverflowBookIconPlaceholderProgressBar.setAlpha(0.2f);
        mThumbnailBookIconPlaceholderProgressBar.setAlpha(0.2f);

        // Ids are cleared after the unregister calls above, so a progress-restart callback still
        // in flight sees mBookId null and does not register for a cell that was cleaned.
        mProductId = null;
        mBookId = null;
        mRevisionId = null;
    }

    /**
     * Call after cleanUp when binding a cell; handles or loaders still held from an earlier
     * registration are overwritten here, not released.
     */
    public void registerProductChangedNotification(String product_id) {
        // Both loaders come from the activity's shared loader; each gets its group's image view,
        // placeholder, progress bar and its own placeholder and failure drawables.
        mCoverflowImageLoader = new ImageLoader(((ReaderStoreUiMainActivity) mContext).getImageLoader(), mContext.getResources(),
                mCoverflowBookIcon, mCoverflowBookIconPlaceholder, mCoverflowBookIconPlaceholderTitleTextView, mCoverflowBookIconPlaceholderProgressBar, 0, ImageSize.ImageSizeNormal,
                R.drawable.store_item_coverflow_placeholder, R.drawable.store_item_coverflow_failure);

        mThumbnailImageLoader = new ImageLoader(((ReaderStoreUiMainActivity) mContext).getImageLoader(), mContext.getResources(),
                mThumbnailBookIcon, mThumbnailBookIconPlaceholder, null, mThumbnailBookIconPlaceholderProgressBar, 0, ImageSize.ImageSizeNormal,
                R.drawable.store_item_thumbnail_placeholder, R.drawable.store_item_thumbnail_failure);

        mProductId = product_id;

        // Registration errors are only logged; the cell then just never receives updates.
        OperationResultCallback result_callback = new OperationResultCallback() {
            public void call(UnityInteropError error) {
                if (error != null) {
                    Log.e("StoreGridViewCellView", "Failed to registerProductChangedNotification");
                }
            }
        };

        // Only BOOK products matter. Example: mBookId "A" and product.bookId "B" releases the A
        // subscription, setting the handle to null, then subscribes to B; the same id "A" leaves
        // the handle non-null and nothing happens.
        mProductNotificationCallback = new ProductChangedNotificationCallback() {
            @Override
            public void call(RDProduct product) {
                if (product.productType == ProductType.BOOK) {
                    if (mBookId != null && !mBookId.equals(product.bookId)) {
                        unregisterBookChangedNotification();
                    }
                    if (mBookNotificationHandle == null) {
                        registerBookChangedNotification(product.bookId);
                    }
                }
            }
        };

        // The handle is what unregisterProductChangedNotification later passes back to the back
        // end.
        mProductNotificationHandle = ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                .registerProductChangedNotification(mProductId, result_callback, mProductNotificationCallback, true);
    }

    /**
     * mBookId is recorded before registering so the product callback and the progress restart can
     * compare against it even before the first book update arrives.
     */
    private void registerBookChangedNotification(String book_id) {
        mBookId = book_id;

        // Captures mButton in a final local for the callback below; it is the same object as the
        // field.
        final ProgressBarButton button = mButton;
        OperationResultCallback result_callback = new OperationResultCallback() {
            public void call(UnityInteropError error) {
                if (error != null) {
                    Log.e("StoreGridViewCellView", "Failed to registerBookChangedNotification");
                }
            }
        };

        // Runs on every book update: state, name and free flag are refreshed, then the button
        // text, listener and layout are rebuilt from this book.
        mBookNotificationCallback = new BookChangedNotificationCallback() {
            public void call(final RDBook book) {
                mediaState = ReaderStoreUiStorePageUtils.getBookRevisionMediaState(book);
                mBookName = book.name;
                mIsFreeBook = book.isFreeBook;
                mCoverflowBookIconPlaceholderTitleTextView.setText(book.name);
                mThumbnailBookIconPlaceholderTitleTextView.setText(book.name);
                // Enabled unless the book is neither owned nor has a sample revision;
                // updateButtonState sets enabled again from isButtonEnabled at its end, so that
                // later call decides.
                button.setEnabled(true);
                if (!(book.currentlyOwned) && (book.latestSampleRevision == null)) {
                    button.setEnabled(false);
                }
                button.setText(ReaderStoreUiStorePageUtils.getCategoryCellButtonText(mContext,book));
                // A new listener per update captures this update's book, while the state comes
                // from the mediaState field at tap time.
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookOperation((ProgressBarButton)v, book, mediaState);
                    }
                });
                updateButtonState(button, book, mediaState);
            }
        };
        mBookNotificationHandle = ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                .registerBookChangedNotification(book_id, result_callback, mBookNotificationCallback, true);
    }

    /**
     * Drops the book subscription when the product points to a different book and records the new
     * id without registering a new one.
     */
    private void updateViewWithProduct(RDProduct product) {
        if (mBookId != null && !mBookId.equals(product.bookId)) {
            unregisterBookChangedNotification();
        }

        mBookId = product.bookId;
    }

    /**
     * Turns ownership plus media state into one operation, then starts it on the back end; the
     * callbacks update the button, dialogs and analytics.
     */
    private void bookOperation(final ProgressBarButton button, final RDBook book, final MediaState state) {
        boolean shouldSendBookDownloadStartEvent = false;
        // Resolved once here; only the OPEN branch reads it, for the engine name and file
        // locations.
        RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);

        int operation_type = -1;
        mRevisionType = BookRevisionType.SAMPLE_REVISION;
        // Not owned uses the sample: NOT_DOWNLOADED downloads and sends a start event, DOWNLOADING
        // and DOWNLOAD_WAITING stop, PARTIALLY_DOWNLOADED downloads without an event, INSTALLED
        // opens, a null state shows details, and INSTALLING matches nothing.
        if (!book.currentlyOwned) {
            mRevisionType = BookRevisionType.SAMPLE_REVISION;
            if (book.latestSampleRevision != null) {
                mRevisionString = book.latestSampleRevision.revisionString;
            }
            if (state == MediaState.NOT_DOWNLOADED) {
                operation_type = OPERATION_DOWNLOAD;
                shouldSendBookDownloadStartEvent = true;
            } else if (state == MediaState.DOWNLOADING) {
                operation_type = OPERATION_STOP;
            } else if (state == MediaState.DOWNLOAD_WAITING) {
                operation_type = OPERATION_STOP;
            } else if (state == MediaState.PARTIALLY_DOWNLOADED) {
                operation_type = OPERATION_DOWNLOAD;
            } else if (state == MediaState.INSTALLED) {
                operation_type = OPERATION_OPEN;
            } else if (state == null) {
                operation_type = OPERATION_LEARN_MORE;
            }
        } else if (book.currentlyOwned) {
            mRevisionType = BookRevisionType.FULL_REVISION;
            mRevisionString = book.latestFullRevision.revisionString;
            if (state == MediaState.NOT_DOWNLOADED) {
                operation_type = OPERATION_DOWNLOAD;
                shouldSendBookDownloadStartEvent = true;
            } else if (state == MediaState.DOWNLOADING) {
                operation_type = OPERATION_STOP;
            } else if (state == MediaState.DOWNLOAD_WAITING) {
                operation_type = OPERATION_STOP;
            } else if (state == MediaState.PARTIALLY_DOWNLOADED) {
                operation_type = OPERATION_DOWNLOAD;
            } else if (state == MediaState.INSTALLED) {
                operation_type = OPERATION_OPEN;
            }
        }

        // The download result is reported asynchronously; a failure shows a dialog only when the
        // exception handler returns a message.
        if (operation_type == OPERATION_DOWNLOAD) {

            // Copied into a final local so the anonymous callback can read it.
            final boolean finalShouldSendBookDownloadStartEvent = shouldSendBookDownloadStartEvent;
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().downloadBookRevision(book.bookId, mRevisionType, new OperationResultCallback() {
                    public void call(UnityInteropError error) {
                        if (error != null) {
                            Log.e("StoreGridViewCellView", "Failed to call downloadBookRevision: , error:" + error.msg);
                            String error_msg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "downloading book");
                            if (error_msg != null) {
                                showInfoDialog(error_msg);
                            }
                        } else {
                            // Only a download started from NOT_DOWNLOADED logs a start event;
                            // resuming a partial download does not.
                            if (finalShouldSendBookDownloadStartEvent) {
                                // Example: an owned, free book from a non-free category gives
                                // bookVariant "FULL", isFreeBook "Y" and isFreeCategory "N".
                                String bookVariant = "SAMPLE";
                                if (mRevisionType == BookRevisionType.FULL_REVISION)
                                    bookVariant = "FULL";

                                String isFreeBook = "N";
                                if (mIsFreeBook)
                                    isFreeBook = "Y";

                                String isFreeCategory = "N";
                                if (mIsFreeCategory)
                                    isFreeCategory = "Y";
                                // Uses the mBookId and mBookName fields as they are when the
                                // callback runs, not the values at tap time.
                                AnalyticsCollector.AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource = new AnalyticsCollector.AnalyticsCatalogItemActionSource(mActionSource, mProductListId, mProductListName, isFreeCategory);
                                ((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector().addBookDownloadStartEvent(mBookId, mBookName, bookVariant, mRevisionString, isFreeBook, analyticsCatalogItemActionSource);
                            }
                        }
                    }
                }, false);
        } else if (operation_type == OPERATION_STOP) {
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().stopDownloadBookRevision(book.bookId, mRevisionType, new OperationResultCallback() {
                // Stop failures are only logged; the button shows the new state once the next book
                // update arrives.
                public void call(UnityInteropError error) {
                    if (error != null) {
                        Log.e("StoreGridViewCellView", "Failed to call stopDownloadBookRevision: , error:" + error.msg);
                    }
                }
            }, false);
        } else if (operation_type == OPERATION_OPEN) {
            // Disabled so repeated taps cannot start the book twice; re-enabled on start failure,
            // on launch and on exit.
            button.setEnabled(false);

            // Show open book progress
            OpenBookProgressDialogFragment.show((Activity) mContext);

            // The same Y/N mapping is used for the open event's action source.
            String isFreeCategory = "N";
            if (mIsFreeCategory)
                isFreeCategory = "Y";

            String isFreeBook = "N";
            if (book.isFreeBook) {
                isFreeBook = "Y";
            }

            // The player singleton is filled before startBookRevision because the launch and exit
            // callbacks read the engine name and paths back from it.
            SVReaderBookPlayer.getInstance().setBookEngineName(revision.bookVariantBookEngineString);
            SVReaderBookPlayer.getInstance().setUnzippedFileLocation(revision.unzippedFileLocation);
            SVReaderBookPlayer.getInstance().setUserDataPath(revision.personalizationFileLocation);
            SVReaderBookPlayer.getInstance().setBookInfo(revision.revisionString, book.name, isFreeBook, book.bookId, mRevisionType, book.subscriptionId);
            SVReaderBookPlayer.getInstance().createReadStatisticsRecorder();
            ((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector().mBookOpenActionSource = new AnalyticsCollector.AnalyticsCatalogItemActionSource(mActionSource, mProductListId, mProductListName, isFreeCategory);

            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().startBookRevision(book.bookId, mRevisionType,
                    new OperationResultCallback() {
                        // On failure the progress dialog goes away, a message is shown when the
                        // handler returns one, and the button becomes usable again.
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.d("StoreGridViewCellView", "Failed to call startBookRevision: , error:" + error.msg);

                                OpenBookProgressDialogFragment.hide((Activity) mContext);

                                String error_msg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "opening book");
                                if (error_msg != null) {
                                    showInfoDialog(error_msg);
                                }
                                button.setEnabled(true);
                            }
                        }
                    }, new OnLaunchedCallback() {
                        // On launch an open product-detail dialog is hidden but kept, so the exit
                        // callback can show it again, and the view is switched by engine type.
                        @Override
                        public void call() {
                            OpenBookProgressDialogFragment.hide((Activity) mContext);

                            if (((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail") != null) {
                                ((ProductDetailDialogFragment) ((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail")).getDialog().hide();
                            }

                            // Snapp books get their own view with engine name, unzipped files and
                            // user data path; every other engine goes to the Unity view.
                            if (SVReaderBookPlayer.getInstance().isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {

                                ((ReaderStoreUiMainActivity) mContext).switchToSnappView(SVReaderBookPlayer.getInstance().getBookEngineName(),
                                        SVReaderBookPlayer.getInstance().getUnzippedFileLocation(),
                                        SVReaderBookPlayer.getInstance().getUserDataPath());
                            } else {
                                ((ReaderStoreUiMainActivity) mContext).switchToUnityView();
                            }
                            button.setEnabled(true);
                        }
                    }, new ReaderStoreUiBackEnd.OnExitCallback() {
                        // On exit the product-detail dialog and its button come back; only
                        // non-Snapp books switch back to the Android view here.
                        @Override
                        public void call(final String reason) {
                            if (((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail") != null) {
                                ((ProductDetailDialogFragment) ((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail")).getDialog().show();
                                ((ProductDetailDialogFragment) ((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail")).enableButton();
                            }

                            if (!SVReaderBookPlayer.getInstance().isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {
                                ((ReaderStoreUiMainActivity) mContext).switchToAndroidView();
                            }

                            button.setEnabled(true);

                            // An exit with reason "BuyFullBook" continues into the subscribe flow
                            // of the top bar. An ordinary exit comes with a null reason.
                            if ("BuyFullBook".equals(reason)) {
                                ((ReaderStoreUiMainActivity) mContext).getTopBarFragment().onSubscribeBtnClicked(null);
                            }
                        }
                    }, true);
        } else if (operation_type == OPERATION_LEARN_MORE) {
            // Opens product details only when no "ProductDetail" fragment exists and a book id is
            // known; executePendingTransactions makes the new fragment findable by tag at once, so
            // a quick second tap does not add another.
            if (((Activity) mContext).getFragmentManager().findFragmentByTag("ProductDetail") == null) {
                if (mBookId != null) {
                    ProductDetailDialogFragment dialog = new ProductDetailDialogFragment();
                    dialog.setBookId(mBookId);
                    dialog.mActionSource = "Library Popup";
                    dialog.mPopupActionSource = "Library";
                    ((Activity) mContext).getFragmentManager().beginTransaction().add(dialog, "ProductDetail").commit();
                    ((Activity) mContext).getFragmentManager().executePendingTransactions();
                }
            }
        }
    }

    /**
     * The callback is disabled before the asynchronous unregister so late notifications no longer
     * reach this cell; mProductId stays set, and cleanUp clears it.
     */
    public void unregisterProductChangedNotification() {
        final String product_id = mProductId;
        // The handle is kept in a final local because the field is nulled before the error
        // callback can run and log its id.
        final UnityInteropCallbackManager.RegisteredCallbackHandle product_handle = mProductNotificationHandle;
        if (mProductNotificationHandle != null && mProductId != null) {
            mProductNotificationHandle.disableCallback();

            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                    .unregisterProductChangedNotification(mProductId, new OperationResultCallback() {
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreGridViewCellView", "Failed to unregisterProductChangedNotification: " + product_handle.getId() + ", error:" + error.msg);
                            }
                        }
                    }, mProductNotificationHandle, false);
            mProductNotificationHandle = null;
        }
    }

    /**
     * Both the handle and mRevisionId are required; with either missing, nothing is sent to the
     * back end.
     */
    public void unregisterBookRevisionDownloadProgressChangedNotification() {

        if (mDownloadNotificationHandle != null && mRevisionId != null) {
            mDownloadNotificationHandle.disableCallback();
            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                    .unregisterBookRevisionDownloadProgressChangedNotification(mRevisionId, new OperationResultCallback() {

                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreGridViewCellView", "Failed to unregisterBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
                            }
                        }
                    }, mDownloadNotificationHandle, false);
            mDownloadNotificationHandle = null;
        }
    }

    /**
     * Same pattern as the product case: disable, unregister asynchronously with the handle, then
     * clear the field; mBookId is kept.
     */
    public void unregisterBookChangedNotification() {
        final String book_id = mBookId;
        // Kept in a final local so the error log can still print the id after the field is nulled.
        final UnityInteropCallbackManager.RegisteredCallbackHandle book_handle = mBookNotificationHandle;
        if (mBookNotificationHandle != null && mBookId != null) {
            mBookNotificationHandle.disableCallback();

            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                    .unregisterBookChangedNotification(mBookId, new OperationResultCallback() {
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreGridViewCellView", "Failed to unregisterBookChangedNotification: " + book_handle.getId() + ", error:" + error.msg);
                            }
                        }
                    }, mBookNotificationHandle, false);
            mBookNotificationHandle = null;
        }
    }

    /**
     * With no revision for the book nothing is registered and mRevisionId keeps its old value;
     * otherwise each progress notification writes the value straight into the button's progress
     * bar.
     */
    private void registerDownloadNotification(final RDBook book, final ProgressBarButton button) {
        RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);
        if(revision != null) {
            mRevisionId = revision.revisionId;
            mDownloadNotificationHandle = ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd().registerBookRevisionDownloadProgressChangedNotification(mRevisionId, new OperationResultCallback() {
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("StoreGridViewCellView", "Failed to registerBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
                            }
                        }
                    }, new BookRevisionDownloadProgressNotificationCallback() {
                        @Override
                        public void call(int progress) {
                            button.getProgressBar().setProgress(progress);
                        }
                    }, true);
        }
    }

    /**
     * Lays out the cell for one media state, loads the image for the visible group, and starts or
     * stops following download progress.
     */
    private void updateButtonState(final ProgressBarButton button, final RDBook book, final MediaState state) {
        button.setText(ReaderStoreUiStorePageUtils.getCategoryCellButtonText(mContext,book));
        // Progress is reset to 0 and then, in the download-related states, set from the revision's
        // stored downloadProgress.
        button.getProgressBar().setProgress(0);
        boolean is_needed_register_download_progress_notification = false;
        boolean is_needed_unregister_download_progress_notification = false;
        // NOT_DOWNLOADED shows only the cover at full opacity, with no button.
        if (state == MediaState.NOT_DOWNLOADED) {
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.INVISIBLE);
            mCoverflowView.setAlpha(1.0f);
        } else if (state == MediaState.DOWNLOADING) {
            // DOWNLOADING is the only state that asks for live progress notifications.
            is_needed_register_download_progress_notification = true;
            RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);
            if (revision != null) {
                button.getProgressBar().setProgress(revision.downloadProgress);
            }
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mCoverflowView.setAlpha(0.35f);
        } else if (state == MediaState.DOWNLOAD_WAITING) {
            is_needed_unregister_download_progress_notification = true;
            RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);
            if (revision != null) {
                button.getProgressBar().setProgress(revision.downloadProgress);
            }
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mCoverflowView.setAlpha(0.35f);
        } else if (state == MediaState.PARTIALLY_DOWNLOADED) {
            is_needed_unregister_download_progress_notification = true;
            RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);
            if (revision != null) {
                button.getProgressBar().setProgress(revision.downloadProgress);
            }
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mCoverflowView.setAlpha(0.35f);
        } else if (state == MediaState.INSTALLED) {
            // INSTALLED is the only state that swaps to the thumbnail group and hides the button.
            is_needed_unregister_download_progress_notification = true;
            mCoverflowView.setVisibility(View.INVISIBLE);
            mThumbnailView.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.INVISIBLE);
            mCoverflowView.setAlpha(1.0f);
        } else if (state == MediaState.INSTALLING) {
            is_needed_unregister_download_progress_notification = true;
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mCoverflowView.setAlpha(0.35f);
        } else if (state == null) {
            Log.e("StoreGridViewCellView", "MediaState is null");
            mCoverflowView.setVisibility(View.VISIBLE);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.VISIBLE);
            mCoverflowView.setAlpha(1.0f);
        }

        // Only the visible group loads an image: the thumbnail URL after INSTALLED, the cover URL
        // in every other case.
        if (mCoverflowView.getVisibility() == View.VISIBLE) {
            mCoverflowImageLoader.setImageUrl(book.coverflowImageUrl);
        } else {
            mThumbnailImageLoader.setImageUrl(book.smallThumbnailUrl);
        }
        // Final enabled state; overrides the ownership check made in the book callback.
        button.setEnabled(ReaderStoreUiStorePageUtils.isButtonEnabled(book));

        // When DOWNLOADING arrives while a progress subscription exists, the old one is released
        // first and the new one is registered only after a successful unregister.
        if (is_needed_register_download_progress_notification) {
            if (mDownloadNotificationHandle != null && mRevisionId != null) {
                // The handle is nulled at once so the guard below can tell whether anything
                // re-registered while the unregister was pending.
                final UnityInteropCallbackManager.RegisteredCallbackHandle old_handle = mDownloadNotificationHandle;
                old_handle.disableCallback();
                mDownloadNotificationHandle = null;
                ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                        .unregisterBookRevisionDownloadProgressChangedNotification(mRevisionId, new OperationResultCallback() {

                            public void call(UnityInteropError error) {
                                if (error != null) {
                                    Log.e("StoreGridViewCellView", "Failed to unregisterBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
                                } else if (mDownloadNotificationHandle == null && mBookId != null && mBookId.equals(book.bookId)) {
                                    registerDownloadNotification(book, button);
                                }
                            }
                        }, old_handle, false);
            } else {
                // No earlier subscription exists, so registration happens directly.
                registerDownloadNotification(book, button);
            }
        }

        // Leaving DOWNLOADING for any state that sets this flag releases the live progress
        // subscription if one exists.
        if (is_needed_unregister_download_progress_notification) {
            if (mDownloadNotificationHandle != null && mRevisionId != null) {
                unregisterBookRevisionDownloadProgressChangedNotification();
            }
        }
    }

    /**
     * Shows a message in a GeneralInfoDialogFragment tagged "infoDialog";
     * executePendingTransactions adds it right away instead of on a later loop pass.
     */
    private void showInfoDialog(final String message) {
        if (((Activity) mContext).getFragmentManager() != null) {

            // Pop up a dialog for message
            GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
            infoDialog.setInfoString(message);
            infoDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    if (buttonName.equals("OK")) {
                        // do nothing
                    }
                }
            });

            FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();
            transaction.add(infoDialog, "infoDialog");
            transaction.commit();
            ((Activity) mContext).getFragmentManager().executePendingTransactions();
        }
    }
}
