/*
 * Shows a store dialog for one book with its name, description, cover and up to three action
 * buttons, all kept in step with a back end. onCreateView inflates the layout, sets up the cover
 * loader and outside-touch dismissal, then calls updateViews. updateViews registers a book-changed
 * notification whose callback caches the book's fields, starts the cover load and calls
 * updateButtons. updateButtons picks the full or sample revision and sets which buttons show, and
 * setupButtonCallback attaches click handlers that download, pause, open or subscribe through the
 * back end. A second notification feeds download progress into a button's bar; both notifications
 * are unregistered in onDetach, so setBookId must be called before the view is created.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.AnalyticsCollector.AnalyticsCatalogItemActionSource;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.BookRevisionType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.MediaState;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDBook;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDRevision;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;

public class ProductDetailDialogFragment extends ReaderDialogFragment {
    /**
     * Actions a button can trigger; updateButtons and setupProgressButton pick one, and
     * setupButtonCallback installs the matching click handler for it.
     */
    private enum OperationType {OPERATION_DOWNLOAD, OPERATION_STOP, OPERATION_OPEN, OPERATION_DELETE, OPERATION_SUBSCRIBE}

    /**
     * The hosting activity, set in onAttach; onDismiss and the analytics code cast it to
     * ReaderStoreUiMainActivity.
     */
    private Context mContext;

    /**
     * Main button: download, resume or pause, or open, depending on the revision state chosen in
     * updateButtons.
     */
    private ProgressBarButton mDownloadReadButton = null;
    /**
     * Shown only when an installed revision is older than the latest one, to open the installed
     * copy while mUpdateButton offers the newer download.
     */
    private ProgressBarButton mDownloadReadButton2 = null;
    private ProgressBarButton mUpdateButton = null;
    private Button mExitButton = null;
    private TextView mBookNameTextView = null;
    private TextView mBookDescriptionTextView = null;
    private ImageView mBookIconPlaceholderImageView = null;
    private TextView mBookIconPlaceholderTitleView = null;
    private ProgressBar mBookIconPlaceholderProgressBar = null;
    private View mBookIconView = null;
    private ImageView mBookIconImageView = null;
    private ImageLoader mImageLoader;
    private String mBookName = null;
    private String mBookDescription = null;
    private String mBookId = null;
    /**
     * Revision id of the current download-progress registration, paired with
     * mDownloadNotificationHandle; both are cleared only when the back end confirms
     * unregistration.
     */
    private String mDownloadNotificationRevisionId = null;
    /**
     * Revision string of the latest full or sample revision, set in updateButtons and passed to
     * analytics events and to the book player when opening.
     */
    private String mRevisionString;
    /**
     * FULL_REVISION when the book is owned, SAMPLE_REVISION otherwise, as decided in
     * updateButtons.
     */
    private BookRevisionType mRevisionType;
    /**
     * Revision returned by ReaderStoreUiStorePageUtils.getBookRevision on the last updateButtons
     * call; the open handler reads its engine string and file locations.
     */
    RDRevision mRevision;
    /**
     * Set true once a book has launched and false when it exits, so onStart keeps the dialog
     * hidden if the fragment restarts while a book is being read.
     */
    private boolean mShouldHide = false;
    /**
     * Makes the popup-displayed analytics event go out only once, although updateButtons runs on
     * every book-changed notification.
     */
    private boolean mShouldSendAddCatalogDetailsPopupDisplayedEvent = true;

    private String mSubscriptionID = null;
    private boolean mIsFreeBook;

    /**
     * Handle from registerBookChangedNotification in updateViews; its callback is disabled in
     * unregisterBookChangedNotification.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mBookNotificationHandle = null;
    /**
     * Handle for the download-progress notification; non-null only while
     * registerDownloadNotification's registration is live.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mDownloadNotificationHandle = null;

    /**
     * Bound to the thread that creates the fragment; carries the delayed outside-touch check and
     * the posted progress updates.
     */
    private Handler mHandler = new Handler();

    /**
     * Cleared by disableButton while a book is opening; the delayed touch check reads it and will
     * not dismiss while it is false.
     */
    private boolean mCancelable = true;

    /**
     * Source passed to the popup-displayed and subscribe-click analytics events; mActionSource is
     * used for download-start and book-open sources.
     */
    String mPopupActionSource;
    String mProductListId;
    String mProductListName;
    String mActionSource;
    /**
     * Reported to analytics as "Y" or "N" together with mIsFreeBook.
     */
    Boolean mIsFreeCategory = false;

    /**
     * Zero until onAttach reads the platform value, so a cover resize before attach would not
     * animate over time.
     */
    private int mShortAnimDurationMillis = 0;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimDurationMillis = mContext.getResources().getInteger(
                android.R.integer.config_shortAnimTime);

    }

    @Override
    public void onStart() {
        super.onStart();
        if (mShouldHide) {
            getDialog().hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        // Let the container fill the dialog's height.
        LinearLayout linearnLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);

        // The container's layout params are changed in place and set again so the new MATCH_PARENT
        // height takes effect.
        ViewGroup.LayoutParams layoutParams = linearnLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        linearnLayout.setLayoutParams(layoutParams);


        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the container, which now holds the inflated detail layout.
        View detailView = inflater.inflate(R.layout.product_detail_dialog_view, linearnLayout, true);

        // Dismiss the dialog when the user touches outside of it.
        getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the touch still reaches the dialog's normal handling; the check
            // that may dismiss runs later on mHandler.
            public boolean onTouch(final View v, MotionEvent event) {
                // capturing the touch location as x and y coordinates
                final int touchX = (int) event.getX();
                final int touchY = (int) event.getY();

                // Check the touch after a short delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mCancelable is read when the runnable runs, 250 ms after the touch, so a
                        // click that calls disableButton in that window stops the dismissal.
                        if (mCancelable) {
                            Rect dialogBounds = new Rect();
                            // The touch point is tested against the touched view's hit rectangle;
                            // only a point outside it dismisses.
                            v.getHitRect(dialogBounds);
                            if (!dialogBounds.contains(touchX, touchY)) {
                                dismiss();
                            }
                        }
                    }
                }, 250);
                return false;
            }
        });
        mBookNameTextView = (TextView) detailView.findViewById(R.id.product_detail_dialog_book_name);
        mBookDescriptionTextView = (TextView) detailView.findViewById(R.id.product_detail_dialog_book_description);
        mBookIconPlaceholderImageView = (ImageView) detailView.findViewById(R.id.product_detail_dialog_book_icon_placeholder);
        mBookIconPlaceholderTitleView = (TextView) detailView.findViewById(R.id.product_detail_dialog_book_icon_placeholder_title_view);
        // Cleared until the first book-changed callback sets it to the book's name.
        mBookIconPlaceholderTitleView.setText("");
        mBookIconPlaceholderProgressBar = (ProgressBar) detailView.findViewById(R.id.product_detail_dialog_book_icon_placeholder_progress_bar);
        mBookIconView = detailView.findViewById(R.id.product_detail_dialog_book_icon_view);
        mBookIconImageView = (ImageView) detailView.findViewById(R.id.product_detail_dialog_book_icon);
        mDownloadReadButton = (ProgressBarButton) detailView.findViewById(R.id.product_detail_dialog_download_read_button);
        mDownloadReadButton2 = (ProgressBarButton) detailView.findViewById(R.id.product_detail_dialog_download_read_button2);
        mUpdateButton = (ProgressBarButton) detailView.findViewById(R.id.product_detail_dialog_update_button);
        mExitButton = (Button) detailView.findViewById(R.id.product_detail_dialog_exit_button);
        // All three buttons start invisible; updateButtons makes the right ones visible once the
        // first book notification arrives.
        mDownloadReadButton.setVisibility(View.INVISIBLE);
        mDownloadReadButton2.setVisibility(View.INVISIBLE);
        mUpdateButton.setVisibility(View.INVISIBLE);

        // The loader draws into the cover and placeholder views it is given and is cancelled in
        // onDestroyView.
        mImageLoader = new ImageLoader(((ReaderStoreUiMainActivity) getActivity()).getImageLoader(), getActivity().getResources(), mBookIconImageView,
                mBookIconPlaceholderImageView, mBookIconPlaceholderTitleView, mBookIconPlaceholderProgressBar, 0, ImageLoader.ImageSize.ImageSizeExtraLarge,
                R.drawable.popup_details_coverflow_placeholder,
                R.drawable.popup_details_coverflow_failure);


        // Shrinks the cover area to skip transparent rows at the top of the image's middle column.
        // For example, with a 300 px dimension and a 400 px bitmap whose top 100 rows are
        // transparent, the new height is 300 * 300 / 400 = 225 px.
        ImageLoader.ImageChangedListener listener = new ImageLoader.ImageChangedListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                // A null bitmap leaves the current height unchanged.
                if (bitmap == null) {
                    return;
                }

                ViewGroup.LayoutParams layoutParams = mBookIconView.getLayoutParams();

                // Count the transparent pixels from the top in the middle column of the image.
                int numberOfTransparentPixel = 0;
                // Counts from the top and stops at the first pixel that is not Color.TRANSPARENT
                // (ARGB 0); a fully transparent column counts every row and gives a height of 0.
                for (int i = 0; i < bitmap.getHeight(); i++) {
                    int color = bitmap.getPixel(bitmap.getWidth() / 2, i);
                    if (color != Color.TRANSPARENT) {
                        break;
                    }
                    numberOfTransparentPixel++;
                }
                int oriHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.product_detail_dialog_book_icon_height);
                final int oldHeight = layoutParams.height;
                // Integer math multiplies before dividing, so the result is truncated only once.
                final int newHeight = oriHeight * (bitmap.getHeight() - numberOfTransparentPixel) / bitmap.getHeight();
                // When the height is unchanged no animation starts, so repeated loads of the same
                // size cause no layout work.
                if (oldHeight != newHeight) {
                    // Moves the height linearly from old to new over the cached short duration,
                    // setting the layout height and requesting layout on each frame.
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            mBookIconView.getLayoutParams().height = oldHeight + (int)((newHeight - oldHeight) * interpolatedTime);
                            mBookIconView.requestLayout();
                        }

                        // Reports that bounds change so the framework lays out the view again
                        // during the animation.
                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    animation.setDuration(mShortAnimDurationMillis);
                    mBookIconView.startAnimation(animation);
                }
            }
        };

        // Size the icon view for the placeholder image right away.
        listener.onImageChanged(((BitmapDrawable) mBookIconPlaceholderImageView.getDrawable()).getBitmap());
        // Registered after the manual placeholder call, so only later image changes, such as the
        // cover URL set in the book callback, reach the listener this way.
        mImageLoader.setImageChangedListener(listener);

        // The exit button dismisses directly, which is not gated by mCancelable.
        mExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        // Built-in outside-touch cancelling is turned off, leaving outside dismissal to the
        // delayed touch check above.
        getDialog().setCanceledOnTouchOutside(false);

        // Called here because the text views and buttons now exist; it also registers the book
        // notification that fills the buttons.
        updateViews();

        return parentView;
    }

    /**
     * Clears the activity's popup flag on every dismissal, whether from the exit button, the touch
     * check or cancelling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Mark the popup as no longer shown.
        ((ReaderStoreUiMainActivity) mContext).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterBookChangedNotification();
        unregisterBookRevisionDownloadProgressChangedNotification();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageLoader.cancel();
    }

    /**
     * Must be called before onCreateView, since updateViews registers the book notification only
     * for a non-null id; a confirmed unregistration sets it back to null.
     */
    public void setBookId(String bookId) {
        mBookId = bookId;
    }

    /**
     * Applies any cached name and description, then registers for book changes when an activity, a
     * back end and a book id are all present, keeping the returned handle.
     */
    private void updateViews() {
        if (mBookName != null && mBookNameTextView != null) {
            mBookNameTextView.setText(mBookName);
        }

        if (mBookDescription != null && mBookDescriptionTextView != null) {
            mBookDescriptionTextView.setText(mBookDescription);
        }

        if (getActivity() != null && (((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd()) != null && mBookId != null) {
            mBookNotificationHandle = ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().registerBookChangedNotification(
                    mBookId,
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                        // A registration error is only logged; the buttons then stay invisible
                        // because updateButtons never runs.
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("ProductDetailDialogFragment", "Failed to register book change notification: " + error.msg);
                                return;
                            }
                        }
                    },
                    new ReaderStoreUiBackEnd.BookChangedNotificationCallback() {
                        // Each notification refreshes the cached name, free flag, description and
                        // subscription id, points the cover loader at the new URL and rebuilds the
                        // buttons.
                        public void call(RDBook book) {
                            mBookName = book.name;
                            mIsFreeBook = book.isFreeBook;
                            if (mBookName != null && mBookNameTextView != null) {
                                mBookNameTextView.setText(mBookName);
                            }
                            mBookDescription = book.longDescription;
                            if (mBookDescription != null && mBookDescriptionTextView != null) {
                                mBookDescriptionTextView.setText(mBookDescription);
                            }
                            mSubscriptionID = book.subscriptionId;
                            // The placeholder title shows the book name while the cover loads.
                            mBookIconPlaceholderTitleView.setText(book.name);
                            mImageLoader.setImageUrl(book.coverflowImageUrl);
                            updateButtons(book);
                        }
                    }, true);
        }
    }

    // Shows the download/read, second read and update buttons for the owned full book or the sample,
    // depending on what is installed, being installed or available.
    private void updateButtons(RDBook book) {
        // Every call first hides and enables all three buttons, so states set by an earlier call,
        // such as the disabling done while installing, do not carry over.
        Log.d("ProductDetailDialogFragment", "updateButtons()");
        mDownloadReadButton.setVisibility(View.INVISIBLE);
        mDownloadReadButton2.setVisibility(View.INVISIBLE);
        mUpdateButton.setVisibility(View.INVISIBLE);

        mDownloadReadButton.setEnabled(true);
        mDownloadReadButton2.setEnabled(true);
        mUpdateButton.setEnabled(true);

        RDRevision installedRevision;
        RDRevision installingRevision;
        RDRevision latestRevision;
        String downloadButtonPreInstallText;
        String downloadButtonAfterInstallText;
        String updateButtonPreInstallText;

        // Taken before the branch below, so mRevision is set for owned and unowned books alike.
        mRevision = ReaderStoreUiStorePageUtils.getBookRevision(book);

        // Owned books use the full revisions and download/read/update labels; otherwise the sample
        // revisions and sample labels are used.
        if (book.currentlyOwned) {
            installedRevision = book.installedFullRevision;
            installingRevision = book.installingFullRevision;
            latestRevision = book.latestFullRevision;
            mRevisionType = BookRevisionType.FULL_REVISION;
            // The owned branch reads latestFullRevision directly, so an owned book is expected to
            // have one.
            mRevisionString = book.latestFullRevision.revisionString;
            downloadButtonPreInstallText = (String) getActivity().getResources().getText(R.string.storepage_download);
            downloadButtonAfterInstallText = (String) getActivity().getResources().getText(R.string.storepage_read);
            updateButtonPreInstallText = (String) getActivity().getResources().getText(R.string.storepage_update);
        } else {
            installedRevision = book.installedSampleRevision;
            installingRevision = book.installingSampleRevision;
            latestRevision = book.latestSampleRevision;
            mRevisionType = BookRevisionType.SAMPLE_REVISION;

            // We want to show the subscribe button if the sample book is not available.
            if (book.latestSampleRevision == null) {
                downloadButtonPreInstallText = (String) getActivity().getResources().getText(R.string.storepage_subscribe);
            } else {
                mRevisionString = book.latestSampleRevision.revisionString;
                downloadButtonPreInstallText = (String) getActivity().getResources().getText(R.string.storepage_try_sample);
            }
            downloadButtonAfterInstallText = (String) getActivity().getResources().getText(R.string.storepage_open_sample);
            updateButtonPreInstallText = (String) getActivity().getResources().getText(R.string.storepage_update);
        }
        // Something is installed: either offer an update beside an open button, or show a single
        // open button.
        if (installedRevision != null) {
            Log.d("ProductDetailDialogFragment", "updateButtons() - Something installed");
            // An update exists when the latest revision number is higher, for example installed 3
            // and latest 4; equal numbers fall to the single open button.
            if (latestRevision.revisionNumber > installedRevision.revisionNumber) {
                mDownloadReadButton2.setVisibility(View.VISIBLE);
                mDownloadReadButton2.setText(downloadButtonAfterInstallText);
                setupButtonCallback(mDownloadReadButton2, mRevisionType, OperationType.OPERATION_OPEN, false);
                mUpdateButton.setVisibility(View.VISIBLE);
                // With nothing installing, the update button gets a label and download handler
                // only when the latest revision is not yet downloaded or has no media state.
                if (installingRevision == null) {
                    if (latestRevision.mediaState == null || latestRevision.mediaState == MediaState.NOT_DOWNLOADED) {
                        mUpdateButton.setText(updateButtonPreInstallText);
                        setupButtonCallback(mUpdateButton, mRevisionType, OperationType.OPERATION_DOWNLOAD, true);
                    }
                } else {
                    // A finished install resets and hides the update button; any other installing
                    // state is shown as progress on it.
                    if (installingRevision.mediaState == MediaState.INSTALLED) {
                        mUpdateButton.getProgressBar().setProgress(0);
                        mUpdateButton.setVisibility(View.INVISIBLE);
                    } else {
                        setupProgressButton(mUpdateButton, installingRevision, mRevisionType);
                    }
                }
            } else {
                // The installed revision is current, so the main button just opens it.
                mDownloadReadButton.setVisibility(View.VISIBLE);
                mDownloadReadButton.setText(downloadButtonAfterInstallText);
                setupButtonCallback(mDownloadReadButton, mRevisionType, OperationType.OPERATION_OPEN, false);
            }
        } else {
            // Nothing installed: the main button subscribes, downloads, opens a just-finished
            // install or shows progress.
            Log.d("ProductDetailDialogFragment", "updateButtons() - nothing installed");
            mDownloadReadButton.setVisibility(View.VISIBLE);
            if (installingRevision == null) {
                // if there is no revision then we need to show the subscribe button
                if (latestRevision == null) {
                    mDownloadReadButton.setText(downloadButtonPreInstallText);
                    setupButtonCallback(mDownloadReadButton, mRevisionType, OperationType.OPERATION_SUBSCRIBE, true);
                } else if (latestRevision.mediaState == null || latestRevision.mediaState == MediaState.NOT_DOWNLOADED) {
                    Log.d("ProductDetailDialogFragment", "updateButtons() - not downloaded");
                    mDownloadReadButton.setText(downloadButtonPreInstallText);
                    setupButtonCallback(mDownloadReadButton, mRevisionType, OperationType.OPERATION_DOWNLOAD, true);
                }
            } else {
                Log.d("ProductDetailDialogFragment", "updateButtons() - installing");
                if (installingRevision.mediaState == MediaState.INSTALLED) {
                    Log.d("ProductDetailDialogFragment", "updateButtons() - installed");
                    // Restores a fully opaque background before the button becomes an open button.
                    mDownloadReadButton.getBackground().setAlpha(255);
                    mDownloadReadButton.setText(downloadButtonAfterInstallText);
                    setupButtonCallback(mDownloadReadButton, mRevisionType, OperationType.OPERATION_OPEN, false);
                } else {
                    setupProgressButton(mDownloadReadButton, installingRevision, mRevisionType);
                }
            }
        }

        // The flag is cleared before sending, so later notifications skip this block.
        if (mShouldSendAddCatalogDetailsPopupDisplayedEvent) {
            mShouldSendAddCatalogDetailsPopupDisplayedEvent = false;

            // Convert the revision type to a string.
            String bookVariant = "SAMPLE";
            // Analytics expects "FULL" or "SAMPLE" for the variant and "Y" or "N" for the flags.
            if (mRevisionType == BookRevisionType.FULL_REVISION) {
                bookVariant = "FULL";
            }
            // Convert the booleans to strings.
            String isFreeBook = "N";
            if (mIsFreeBook) {
                isFreeBook = "Y";
            }
            String isFreeCategory = "N";
            if (mIsFreeCategory) {
                isFreeCategory = "Y";
            }
            // Built with mPopupActionSource, while the download-start and open events use
            // mActionSource.
            AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource = new AnalyticsCatalogItemActionSource(
                    mPopupActionSource, mProductListId, mProductListName, isFreeCategory);
            // Send the details popup displayed event to the analytics collector.
            ((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector().addCatalogDetailsPopupDisplayedEvent(mBookId, mBookName,
                    bookVariant, mRevisionString, isFreeBook, analyticsCatalogItemActionSource);
        }
    }

    /**
     * Maps the installing revision's media state onto the given button's text, handler and
     * progress bar; states not named below leave the button as it was.
     */
    private void setupProgressButton(final ProgressBarButton button, RDRevision revision, final BookRevisionType revisionType) {
        Log.d("ProductDetailDialogFragment", "setupProgressButton()");
        // Only the downloading state registers for live progress; registerDownloadNotification
        // returns early if a registration already exists.
        if (revision.mediaState == MediaState.DOWNLOADING) {
            Log.d("ProductDetailDialogFragment", "setupProgressButton() - downloading");
            button.setText((String) getActivity().getResources().getText(R.string.storepage_pause_download));
            setupButtonCallback(button, revisionType, OperationType.OPERATION_STOP, false);
            registerDownloadNotification(revision, button.getProgressBar());
        }

        // A downloading revision is not DOWNLOAD_WAITING, so it takes the else branch, but neither
        // inner case matches and its new registration is kept.
        if (revision.mediaState == MediaState.DOWNLOAD_WAITING) {
            Log.d("ProductDetailDialogFragment", "setupProgressButton() - download waiting");
            button.setText((String) getActivity().getResources().getText(R.string.storepage_pause_download));
            setupButtonCallback(button, revisionType, OperationType.OPERATION_STOP, false);
            // While waiting, live progress is dropped and the bar shows the stored progress value
            // instead.
            unregisterBookRevisionDownloadProgressChangedNotification();
            button.getProgressBar().setProgress(revision.downloadProgress);
        } else {
            if (revision.mediaState == MediaState.PARTIALLY_DOWNLOADED) {
                Log.d("ProductDetailDialogFragment", "setupProgressButton() - partially_downloaded");
                button.setText((String) getActivity().getResources().getText(R.string.storepage_resume_download));
                // Resuming passes false, so no download-start analytics event is sent for it.
                setupButtonCallback(button, revisionType, OperationType.OPERATION_DOWNLOAD, false);
                unregisterBookRevisionDownloadProgressChangedNotification();
                button.getProgressBar().setProgress(revision.downloadProgress);
            } else if (revision.mediaState == MediaState.INSTALLING) {
                Log.d("ProductDetailDialogFragment", "setupProgressButton() - installing");
                // Installing resets the bar and disables all three buttons; the next book
                // notification runs updateButtons, which enables them again.
                button.getProgressBar().setProgress(0);
                button.setText((String) getActivity().getResources().getText(R.string.storepage_installing));
                // Disable all buttons while installing.
                mDownloadReadButton.setEnabled(false);
                mDownloadReadButton2.setEnabled(false);
                mUpdateButton.setEnabled(false);

                unregisterBookRevisionDownloadProgressChangedNotification();
            }
        }
    }

    /**
     * Replaces the button's click listener for the given operation;
     * shouldSendBookDownloadStartEvent is read only by the download handler.
     */
    private void setupButtonCallback(final View button, final BookRevisionType revisionType, final OperationType operationType,
                                     final boolean shouldSendBookDownloadStartEvent) {
        if (operationType == OperationType.OPERATION_DOWNLOAD) {
            button.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                              // The button is disabled before the request so
                                              // repeated taps cannot start more downloads; it is
                                              // enabled again only on error, or by the next
                                              // updateButtons run.
                                              button.setEnabled(false);
                                              ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().downloadBookRevision(
                                                      mBookId, revisionType,
                                                      new ReaderStoreUiBackEnd.OperationResultCallback() {
                                                          public void call(UnityInteropError error) {
                                                              if (error != null) {
                                                                  Log.e("ProductDetailDialogFragment", "Failed to call downloadBookRevision: "
                                                                          + ", error:" + error.msg);

                                                                  // getErrorMessage may return null, in which case the
                                                                  // error is only logged and no dialog is shown.
                                                                  String errorMsg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error,
                                                                          "downloading book");
                                                                  if (errorMsg != null) {
                                                                      showInfoDialog(errorMsg);
                                                                  }
                                                                  button.setEnabled(true);
                                                              } else if (shouldSendBookDownloadStartEvent){
                                                                  // Convert the revision type to a string.
                                                                  String bookVariant = "SAMPLE";
                                                                  // Reads the mRevisionType field when the callback
                                                                  // runs, not the revisionType captured for this
                                                                  // button.
                                                                  if (mRevisionType == BookRevisionType.FULL_REVISION) {
                                                                      bookVariant = "FULL";
                                                                  }
                                                                  // Convert the booleans to strings.
                                                                  String isFreeBook = "N";
                                                                  if (mIsFreeBook) {
                                                                      isFreeBook = "Y";
                                                                  }
                                                                  String isFreeCategory = "N";
                                                                  if (mIsFreeCategory) {
                                                                      isFreeCategory = "Y";
                                                                  }
                                                                  AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource = new AnalyticsCatalogItemActionSource(
                                                                          mActionSource, mProductListId, mProductListName, isFreeCategory);
                                                                  // Send the book download start event to the analytics collector.
                                                                  ((ReaderStoreUiMainActivity) mContext).getAnalyticsCollector()
                                                                          .addBookDownloadStartEvent(mBookId, mBookName, bookVariant, mRevisionString,
                                                                                  isFreeBook, analyticsCatalogItemActionSource);
                                                              }
                                                              // Don't enable button here - wait for install to come back.
                                                          }
                                                      }, true);
                                          }
                                      }
            );
        } else if (operationType == OperationType.OPERATION_STOP) {
            button.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                              // Disabled while the stop request runs and enabled
                                              // again on error; on success the next book
                                              // notification rebuilds the button.
                                              button.setEnabled(false);
                                              ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().stopDownloadBookRevision(
                                                      mBookId, revisionType, new ReaderStoreUiBackEnd.OperationResultCallback() {
                                                          public void call(UnityInteropError error) {
                                                              if (error != null) {
                                                                  Log.e("ProductDetailDialogFragment", "Failed to call stopDownloadBookRevision: "
                                                                          + ", error:" + error.msg);
                                                                  button.setEnabled(true);
                                                              }
                                                          }
                                                      }, false);
                                          }
                                      }
            );
        } else if (operationType == OperationType.OPERATION_OPEN) {
            button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // disableButton makes the dialog non-cancelable and blocks
                                        // touch dismissal while the book opens, and a progress
                                        // dialog covers the wait.
                                        disableButton();
                                        button.setEnabled(false);
                                        OpenBookProgressDialogFragment.show(getActivity());
    
                                        // Convert the booleans to strings.
                                        String isFreeCategory = "N";
                                        if (mIsFreeCategory) {
                                            isFreeCategory = "Y";
                                        }
                                        String isFreeBook = "N";
                                        if (mIsFreeBook) {
                                            isFreeBook = "Y";
                                        }
    
                                        // The player singleton is configured from mRevision and
                                        // the cached book fields before startBookRevision, so it
                                        // reflects the last updateButtons call.
                                        SVReaderBookPlayer.getInstance().setBookEngineName(mRevision.bookVariantBookEngineString);
                                        SVReaderBookPlayer.getInstance().setUnzippedFileLocation(mRevision.unzippedFileLocation);
                                        SVReaderBookPlayer.getInstance().setUserDataPath(mRevision.personalizationFileLocation);
    
                                        // Set the book information that should be used when starting the new book.
                                        SVReaderBookPlayer.getInstance().setBookInfo(mRevisionString, mBookName, isFreeBook,
                                                mBookId, mRevisionType, mSubscriptionID);
                                        // Create a read statistics recorder for the book.
                                        SVReaderBookPlayer.getInstance().createReadStatisticsRecorder();
                                        // Set the action source of the opened book for the analytics collector.
                                        ((ReaderStoreUiMainActivity) getActivity()).getAnalyticsCollector().mBookOpenActionSource =
                                                new AnalyticsCatalogItemActionSource(mActionSource, mProductListId,
                                                        mProductListName, isFreeCategory);
    
                                        ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().startBookRevision(mBookId,
                                                revisionType, new ReaderStoreUiBackEnd.OperationResultCallback() {
                                                    public void call(UnityInteropError error) {
                                                        if (error != null) {
                                                            Log.d("ProductDetailDialogFragment", "Failed to call startBookRevision: "
                                                                    + ", error:" + error.msg);
                                                            // On a failed start the progress dialog is removed,
                                                            // any message is shown and both cancelability and
                                                            // the button are restored.
                                                            OpenBookProgressDialogFragment.hide(getActivity());
    
                                                            String errorMsg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error,
                                                                    "opening book");
                                                            if (errorMsg != null) {
                                                                showInfoDialog(errorMsg);
                                                            }
                                                            enableButton();
                                                            button.setEnabled(true);
                                                        }
                                                    }
                                                },
                                                new ReaderStoreUiBackEnd.OnLaunchedCallback() {
                                                    // After launch the view switches by engine:
                                                    // switchToSnappView with the player's paths when
                                                    // isSnappBook is true, otherwise switchToUnityView.
                                                    public void call() {
                                                        OpenBookProgressDialogFragment.hide(getActivity());
                                                        if (SVReaderBookPlayer.getInstance()
                                                                .isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {
                                                            ((ReaderStoreUiMainActivity) getActivity()).switchToSnappView(
                                                                    SVReaderBookPlayer.getInstance().getBookEngineName(),
                                                                    SVReaderBookPlayer.getInstance().getUnzippedFileLocation(),
                                                                    SVReaderBookPlayer.getInstance().getUserDataPath());
                                                        } else {
                                                            ((ReaderStoreUiMainActivity) getActivity()).switchToUnityView();
                                                        }
    
                                                        // Hiding here and setting mShouldHide keeps the
                                                        // dialog out of sight until the exit callback shows
                                                        // it again.
                                                        getDialog().hide();
                                                        mShouldHide = true;
                                                    }
                                                },
                                                new ReaderStoreUiBackEnd.OnExitCallback() {
                                                    // Only books that are not isSnappBook switch back
                                                    // through switchToAndroidView; both kinds show the
                                                    // dialog again and restore the button.
                                                    public void call(String reason) {
                                                        if (!SVReaderBookPlayer.getInstance()
                                                                .isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {
                                                            ((ReaderStoreUiMainActivity) getActivity()).switchToAndroidView();
                                                        }
    
                                                        getDialog().show();
                                                        mShouldHide = false;
                                                        enableButton();
                                                        button.setEnabled(true);
                                                        // if reason is BuyFullBook, open subscription Dialog (an ordinary exit has a null reason)
                                                        if ("BuyFullBook".equals(reason)) {
                                                            ((ReaderStoreUiMainActivity) getActivity()).getTopBarFragment().onSubscribeBtnClicked(null);
                                                        }
                                                    }
                                                }, true);
                                    }
                                }
            );
        } else if (operationType == OperationType.OPERATION_SUBSCRIBE) {
            // Sends the click event, then asks the back end for the subscription product; the
            // button is not disabled, so each tap sends its own request.
            button.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {
                                      // Send an event to the analytics server when clicking on the subscribe button.
                                      ((ReaderStoreUiMainActivity) getActivity()).getAnalyticsCollector()
                                              .addSubscribeButtonClickedEvent(mPopupActionSource);
                                      ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd()
                                              .getPurchasableBookListSubscriptionProduct(
                                                      new ReaderStoreUiBackEnd.GetPurchasableBookListSubscriptionProductResultCallback() {
                                                          public void call(UnityInteropError error, RDProduct product) {
                                                              // A null product shows the connection message. Any
                                                              // other result opens the subscription dialog, if this
                                                              // dialog is still attached.
                                                              if (product == null) {
                                                                  showInfoDialog("There was a problem while connecting to Readwell server." +
                                                                     "Please make sure you are connected to the internet and then " +
                                                                     "try the request again.  If the problem persists, please contact " +
                                                                     "Readwell customer support.");
                                                              } else if (getActivity() != null) {
                                                                  // The subscription dialog gets the product id and
                                                                  // this popup's action source;
                                                                  // executePendingTransactions adds it right away
                                                                  // rather than on a later pass.
                                                                  SubscriptionProductDetailDialogFragment dialogFrag = new SubscriptionProductDetailDialogFragment();
                                                                  dialogFrag.setProductId(product.productId);
                                                                  // Pass the popup action source on to the subscription dialog.
                                                                  dialogFrag.setCurrentLocation(mPopupActionSource);
                                                                  FragmentTransaction transaction =
                                                                             getActivity().getFragmentManager().beginTransaction();
                                                                  transaction.add(dialogFrag, "SubscriptionProductDetail");
                                                                  transaction.commit();
                                                                  getActivity().getFragmentManager().executePendingTransactions();
                                                              }
                                                          }
                                                      }
                                              );
                                      }
                                  }
            );
        }
    }

    /**
     * Registers live progress for one revision into the given bar; while a handle and revision id
     * are both held, later calls return without registering.
     */
    private void registerDownloadNotification(RDRevision revision, final ProgressBar progressbar) {
        // check if valid
        if (mDownloadNotificationHandle != null && mDownloadNotificationRevisionId != null) {
            // already registered
            return;
        }

        Log.d("ProductDetailDialogFragment", "registerDownloadNotification()");
        if (revision != null) {
            Log.d("ProductDetailDialogFragment", "registerDownloadNotification() - new notification");
            mDownloadNotificationRevisionId = revision.revisionId;
            // The back end is keyed by revision id, which is stored first so unregistering can
            // name the same revision.
            mDownloadNotificationHandle = ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().registerBookRevisionDownloadProgressChangedNotification(
                    mDownloadNotificationRevisionId, new ReaderStoreUiBackEnd.OperationResultCallback() {
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e("ProductDetailDialogFragment", "Failed to registerBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
                                return;
                            }
                        }
                    }, new ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallback() {
                        // Progress is posted to mHandler, and goes to the bar captured at
                        // registration even if the button is reconfigured later.
                        public void call(final int progress) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressbar.setProgress(progress);
                                }
                            });
                        }
                    }, false);
        }
    }

    /**
     * Disables the held callback first so no more progress arrives, then asks the back end to
     * unregister; the handle and id are cleared only on success.
     */
    private void unregisterBookRevisionDownloadProgressChangedNotification() {
        // check if valid
        if (mDownloadNotificationHandle == null && mDownloadNotificationRevisionId == null) {
            return;
        }

        mDownloadNotificationHandle.disableCallback();
        ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().unregisterBookRevisionDownloadProgressChangedNotification(
                mDownloadNotificationRevisionId, new ReaderStoreUiBackEnd.OperationResultCallback() {
                    public void call(UnityInteropError error) {
                        if (error != null) {
                            Log.e("ProductDetailDialogFragment", "Failed to unregisterBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
                            // On failure the fields stay set, so registerDownloadNotification
                            // keeps treating the old registration as live and returns early.
                            return;
                        } else {
                            mDownloadNotificationHandle = null;
                            mDownloadNotificationRevisionId = null;
                        }
                    }
                }, mDownloadNotificationHandle, false);
    }

    /**
     * Always disables the callback when a handle exists, but calls the back end only when both a
     * handle and a book id are present.
     */
    private void unregisterBookChangedNotification() {
        Log.d("ProductDetailDialogFragment", "unregisterBookChangedNotification()");
        if (mBookNotificationHandle != null) {
            mBookNotificationHandle.disableCallback();
        }
        // check if valid
        if (mBookNotificationHandle == null || mBookId == null) {
            return;
        }

        ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd().unregisterBookChangedNotification(
                mBookId, new ReaderStoreUiBackEnd.OperationResultCallback() {
                    public void call(UnityInteropError error) {
                        if (error != null) {
                            Log.e("ProductDetailDialogFragment", "Failed to unregisterBookChangedNotification: "
                                    + mBookNotificationHandle.getId() + ", error:" + error.msg);
                            return;
                        } else {
                            // Clearing mBookId here means setBookId must be called again before a
                            // new registration can be made.
                            mBookNotificationHandle = null;
                            mBookId = null;
                        }
                    }
                }, mBookNotificationHandle, false);
    }

    /**
     * Despite its name, only makes the dialog non-cancelable and stops the delayed outside-touch
     * dismissal; the buttons themselves are not touched.
     */
    public void disableButton() {
        mCancelable = false;
        setCancelable(mCancelable);

    }

    /**
     * Restores cancelability and outside-touch dismissal; called after a failed open, on book exit
     * and when an info dialog's OK is pressed.
     */
    public void enableButton() {
        mCancelable = true;
        setCancelable(mCancelable);
    }

    /**
     * Shows a message only while the fragment has a fragment manager; otherwise the message is
     * dropped.
     */
    private void showInfoDialog(String message) {
        if (getFragmentManager() != null) {
            GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();

            infoDialog.setInfoString(message);
            infoDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    // Only a button named exactly "OK" restores cancelability.
                    if (buttonName.equals("OK")) {
                        enableButton();
                    }
                }
            });

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(infoDialog, "infoDialog");
            transaction.commit();

            // Runs the add at once so the info dialog is showing when this method returns.
            getFragmentManager().executePendingTransactions();
        }
    }
}
