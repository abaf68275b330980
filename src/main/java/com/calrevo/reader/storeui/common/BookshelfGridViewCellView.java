/*
 * Shows one bookshelf grid cell with a cover image, a title and a progress-bar button for a book
 * or product, kept current by change notifications from the back end. After inflation, the owner
 * calls registerProductChangedNotification or registerBookChangedNotification. Each builds an
 * ImageLoader for the cover views and subscribes to updates, which flow into updateViewWithProduct
 * or updateViewWithBook and then into updateButtonState. Button clicks go to bookOperation, which
 * turns ownership and media state into a download, stop, open or learn-more action. The stored
 * book, product and revision ids and the three callback handles are shared state that the
 * unregister methods need, and cleanUp clears them so the cell can be reused.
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
import com.calrevo.reader.storeui.common.AnalyticsCollector.AnalyticsCatalogItemActionSource;
import com.calrevo.reader.storeui.common.ReaderDialogFragment.OnDialogButtonClickListener;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.BookChangedNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OnExitCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OnLaunchedCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OperationResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.ProductChangedNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.BookRevisionType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.MediaState;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.ProductType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDBook;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDRevision;
import com.calrevo.reader.storeui.common.UnityInteropCallbackManager.RegisteredCallbackHandle;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader.ImageSize;

public class BookshelfGridViewCellView extends RelativeLayout {
	private final String LOG_TAG = "BookshelfGridViewCellView";

	Context mContext;
	ImageLoader mImageLoader;
	ProgressBarButton mButton;
	ImageView mBookIcon;
	ImageView mBookIconPlaceholder;
	ProgressBar mBookIconPlaceholderProgressBar;
	TextView mBookIconPlaceholderTitleTextView;
	View mItemView;
	/**
	 * Ids of the item currently bound to the cell. Each unregister method acts only while its
	 * matching id is non-null, and cleanUp sets all three back to null.
	 */
	String mBookId;
	String mProductId;
	String mRevisionId;
    /**
     * Revision type and revision string chosen by the latest bookOperation. The download callback
     * reads them again when it sends the analytics event.
     */
    BookRevisionType mRevisionType;
    String mRevisionString;
	boolean mIsFreeBook;
	/**
	 * Reported as "Y" or "N" in the analytics action sources built for downloads and book opens.
	 */
	Boolean mIsFreeCategory = false;
	String mProductListId;
	String mProductListName;
	String mBookName;
	/**
	 * Media state from the most recent book update. Click listeners read this field when the click
	 * happens, so they act on the newest state even though they capture an older RDBook.
	 */
	MediaState mediaState;

	/**
	 * Handles returned by the back end registrations. They are passed back when unregistering and
	 * set to null afterwards, so a second unregister call does nothing.
	 */
	ProductChangedNotificationCallback mProductNotificationCallback = null;
	RegisteredCallbackHandle mProductNotificationHandle = null;
	BookChangedNotificationCallback mBookNotificationCallback = null;
	RegisteredCallbackHandle mBookNotificationHandle = null;
	RegisteredCallbackHandle mDownloadNotificationHandle = null;
	String mActionSource;

	/**
	 * Action codes used only inside bookOperation. While operationType stays at -1, no action is
	 * taken.
	 */
	private final int OPERATION_DOWNLOAD = 0;
	private final int OPERATION_STOP = 1;
	private final int OPERATION_OPEN = 2;
	private final int OPERATION_LEARN_MORE = 3;

	/**
	 * The context is later cast to ReaderStoreUiMainActivity and to Activity, so the cell must be
	 * created inside that activity.
	 */
	public BookshelfGridViewCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public BookshelfGridViewCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BookshelfGridViewCellView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Child views are looked up only after inflation has finished. Every other method uses these
	 * fields and assumes the layout provides all six views.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initSetup();
	}

	// Force the child to respond to pressed state
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.isDuplicateParentStateEnabled()) {
				getChildAt(i).setPressed(pressed);
			}
		}
	}

	private void initSetup() {
		mBookIconPlaceholder = (ImageView) findViewById(R.id.bookshelf_item_book_icon_placeholder);
		mBookIcon = (ImageView) findViewById(R.id.bookshelf_item_book_icon);
		mBookIconPlaceholderTitleTextView = (TextView) findViewById(R.id.bookshelf_item_book_icon_placeholder_title_text_view);
		mBookIconPlaceholderProgressBar = (ProgressBar)findViewById(R.id.bookshelf_item_book_icon_placeholder_progress_bar);
		mItemView = findViewById(R.id.bookshelf_item_view);
		mButton = (ProgressBarButton) findViewById(R.id.bookshelf_item_button);
	}

	/**
	 * Unregisters before the ids are cleared, because each unregister method checks its id.
	 * Clearing the ids first would leave the back end subscriptions active. The views are then
	 * reset to the placeholder state, with the placeholder progress bar shown at 0.2 alpha.
	 */
	public void cleanUp() {
		unregisterBookRevisionDownloadProgressChangedNotification();
		unregisterBookChangedNotification();
		unregisterProductChangedNotification();

		if (mImageLoader != null) {
			mImageLoader.cancel();
			mImageLoader = null;
		}

		mBookIconPlaceholder.setImageResource(R.drawable.bookshelf_coverflow_placeholder);
		mBookIconPlaceholder.setVisibility(View.VISIBLE);
		mBookIcon.setVisibility(View.INVISIBLE);
		mItemView.setAlpha(1f);
		mBookIconPlaceholder.setAlpha(1f);
		mBookIconPlaceholderTitleTextView.setText("");
		mBookIconPlaceholderTitleTextView.setVisibility(View.VISIBLE);
		mBookIconPlaceholderTitleTextView.setAlpha(1f);
		mBookIconPlaceholderProgressBar.setVisibility(View.VISIBLE);
		mBookIconPlaceholderProgressBar.setAlpha(0.2f);

		mProductId = null;
		mBookId = null;
		mRevisionId = null;
	}

	/**
	 * Binds the cell to a product. Product updates then drive the cover and title, and for book
	 * products they also set up a book subscription for the button.
	 */
	public void registerProductChangedNotification(String productId) {
		int reflectionLevel = 0;

		// The loader controls the placeholder, title and progress views as well as the cover, and
		// falls back to the failure drawable.
		mImageLoader = new ImageLoader(((ReaderStoreUiMainActivity)mContext).getImageLoader(),
				mContext.getResources(),
				mBookIcon,
				mBookIconPlaceholder,
				mBookIconPlaceholderTitleTextView,
				mBookIconPlaceholderProgressBar,
				reflectionLevel,
				ImageSize.ImageSizeLarge,
				R.drawable.bookshelf_coverflow_placeholder,
				R.drawable.bookshelf_coverflow_failure);

		mProductId = productId;

		// Registration errors are only logged; the cell keeps its placeholder state.
		OperationResultCallback operationResultCallback  = new OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
        		if (error != null ) {
        			Log.e(LOG_TAG, "Failed to registerProductChangedNotification");
        		}
            }};

        mProductNotificationCallback = new ProductChangedNotificationCallback() {
            @Override
            public void call(RDProduct rdProduct) {
            	updateViewWithProduct(rdProduct);

            	// Only book products get a button, through a separate book subscription keyed on
            	// the product's book id.
            	if (rdProduct.productType == ProductType.BOOK) {
                	updateButtonStateWithBookId(rdProduct.bookId);
            	}
            }};

        mProductNotificationHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerProductChangedNotification(mProductId, operationResultCallback, mProductNotificationCallback, true);
	}

	/**
	 * Binds the cell directly to a book. Each book update refreshes the cover, title and button
	 * together.
	 */
	public void registerBookChangedNotification(String bookId) {
		int reflectionLevel = 0;

		mImageLoader = new ImageLoader(((ReaderStoreUiMainActivity)mContext).getImageLoader(),
				mContext.getResources(),
				mBookIcon,
				mBookIconPlaceholder,
				mBookIconPlaceholderTitleTextView,
				mBookIconPlaceholderProgressBar,
				reflectionLevel,
				ImageSize.ImageSizeLarge,
				R.drawable.bookshelf_coverflow_placeholder,
				R.drawable.bookshelf_coverflow_failure);

		mBookId = bookId;
		OperationResultCallback operationResultCallback  = new OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
        		if (error != null ) {
        			Log.e(LOG_TAG, "call BookChangedNotificationCallback failed");
        		}
            }};

            mBookNotificationCallback = new BookChangedNotificationCallback() {
            @Override
            public void call(RDBook rdBook) {
            	updateViewWithBook(rdBook);
            }};

        mBookNotificationHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerBookChangedNotification(mBookId, operationResultCallback, mBookNotificationCallback, true);
	}

	/**
	 * Subscribes to book changes only to drive the button and the stored book state; the cover and
	 * title stay as set by the product update. The new handle replaces mBookNotificationHandle.
	 */
	private void updateButtonStateWithBookId(String bookId) {
		final ProgressBarButton button = mButton;

		OperationResultCallback operationResultCallback  = new OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
        		if (error != null ) {
        			Log.e(LOG_TAG, "Failed to registerBookChangedNotification");
        		}
            }};

        mBookNotificationCallback = new BookChangedNotificationCallback() {
            @Override
            public void call(final RDBook rdBook) {
				mediaState = ReaderStoreUiStorePageUtils.getBookRevisionMediaState(rdBook);
				mBookName = rdBook.name;
				mIsFreeBook = rdBook.isFreeBook;

				// The button is first enabled, then disabled when the book is neither owned nor
				// has a sample revision. updateButtonState later sets the final enabled state from
				// isButtonEnabled.
				button.setEnabled(true);

				if (!rdBook.currentlyOwned
						&& rdBook.latestSampleRevision == null) {
					button.setEnabled(false);
				}

				button.setText(ReaderStoreUiStorePageUtils.getCategoryCellButtonText(mContext, rdBook));

				// The listener keeps this update's rdBook but passes the mediaState field as it is
				// at click time.
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						bookOperation((ProgressBarButton) v, rdBook, mediaState);
					}
				});
				updateButtonState(button, rdBook, mediaState);
            }};

        mBookNotificationHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerBookChangedNotification(bookId, operationResultCallback, mBookNotificationCallback, true);
	}

	/**
	 * Shows the product's cover and name and records which book the product points to.
	 */
	private void updateViewWithProduct(RDProduct product) {
		// Show the product cover and name
		mImageLoader.setImageUrl(product.coverflowImageUrl);
		mBookIconPlaceholderTitleTextView.setText(product.name);

		// When the product now refers to a different book, the old book subscription is released
		// while mBookId still holds the old id, since unregisterBookChangedNotification uses
		// mBookId.
		if (mBookId != null && mBookId != product.bookId) {
			unregisterBookChangedNotification();
		}

		mBookId = product.bookId;
	}

	/**
	 * Copies the book's display data and state into the fields, then rebuilds the button, its
	 * click handler and its progress subscription.
	 */
	private void updateViewWithBook(final RDBook book) {

		mImageLoader.setImageUrl(book.coverflowImageUrl);
		mBookIconPlaceholderTitleTextView.setText(book.name);
		mBookName = book.name;
		mIsFreeBook = book.isFreeBook;
		mediaState = ReaderStoreUiStorePageUtils.getBookRevisionMediaState(book);

		final ProgressBarButton button = mButton;
		button.setEnabled(true);
		button.setText(ReaderStoreUiStorePageUtils.getCategoryCellButtonText(mContext, book));
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOperation((ProgressBarButton) v, book, mediaState);
			}
		});
		updateButtonState(button, book, mediaState);
		mBookId = book.bookId;
	}

	/**
	 * Chooses an action from ownership and media state. For example, an unowned book with a null
	 * state opens the detail popup, while NOT_DOWNLOADED starts a download and sends a start
	 * event. PARTIALLY_DOWNLOADED downloads again without the start event. For an owned book, a
	 * null or INSTALLING state matches no branch, so nothing happens.
	 */
	private void bookOperation(final ProgressBarButton button, final RDBook book, final MediaState mediaState) {
		int operationType = -1;
		boolean shouldSendBookDownloadStartEvent = false;
		// Looked up before the branches but read only by the open action.
		RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(book);
		mRevisionType = BookRevisionType.SAMPLE_REVISION;

		if(!book.currentlyOwned) {
			mRevisionType = BookRevisionType.SAMPLE_REVISION;

			// Without a sample revision, the revision string from an earlier call stays in place.
			if (book.latestSampleRevision != null) {
				mRevisionString = book.latestSampleRevision.revisionString;
			}

			if (mediaState == MediaState.NOT_DOWNLOADED) {
				operationType = OPERATION_DOWNLOAD;
				shouldSendBookDownloadStartEvent = true;
			} else if(mediaState == MediaState.DOWNLOADING) {
				operationType = OPERATION_STOP;
			} else if(mediaState == MediaState.DOWNLOAD_WAITING) {
				operationType = OPERATION_STOP;
			} else if(mediaState == MediaState.PARTIALLY_DOWNLOADED) {
				operationType = OPERATION_DOWNLOAD;
			} else if(mediaState == MediaState.INSTALLED) {
				operationType = OPERATION_OPEN;
			} else if (mediaState == null){
				operationType = OPERATION_LEARN_MORE;
			}
		} else if(book.currentlyOwned) {
			mRevisionType = BookRevisionType.FULL_REVISION;
			mRevisionString = book.latestFullRevision.revisionString;

			// User purchased book and install
			if (mediaState == MediaState.NOT_DOWNLOADED) {
				operationType = OPERATION_DOWNLOAD;
				shouldSendBookDownloadStartEvent = true;
			} else if(mediaState == MediaState.DOWNLOADING) {
				operationType = OPERATION_STOP;
			} else if(mediaState == MediaState.DOWNLOAD_WAITING) {
				operationType = OPERATION_STOP;
			} else if(mediaState == MediaState.PARTIALLY_DOWNLOADED) {
				operationType = OPERATION_DOWNLOAD;
			} else if(mediaState == MediaState.INSTALLED) {
				operationType = OPERATION_OPEN;
			}
		}

		// Determine if we are to stop a download, open a book, start a download or display learn more
		// Call the back end appropriately
		if (operationType == OPERATION_DOWNLOAD) {
			// Copied into a final local so the anonymous result callback can read it.
			final boolean finalShouldSendBookDownloadStartEvent = shouldSendBookDownloadStartEvent;

			((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().downloadBookRevision(book.bookId, mRevisionType, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
					// An error dialog appears only when the exception handler returns a message
					// for the error; otherwise the error is only logged.
					String errorMsg = null;
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to call downloadBookRevision: , error:" + error.msg);
		            	errorMsg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "downloading book");
		            	if (errorMsg != null) {
		            		showInfoDialog(errorMsg);
		            	}
		            } else if (finalShouldSendBookDownloadStartEvent) {
	            		// mRevisionType is read when the callback runs, so the event reports the
	            		// type stored at that moment: "FULL" for a full revision, otherwise
	            		// "SAMPLE".
	            		String StrRevisionType = "SAMPLE";

	            		if (mRevisionType == BookRevisionType.FULL_REVISION) {
	            			StrRevisionType = "FULL";
	            		}

	            		String isFreeBookEventStr = "N";

						if (mIsFreeBook == true) {
							isFreeBookEventStr = "Y";
						}
						String isFreeCategory = "N";
						if (mIsFreeCategory) {
							isFreeCategory = "Y";
						}
						AnalyticsCatalogItemActionSource actionSource = new AnalyticsCatalogItemActionSource(mActionSource, mProductListId, mProductListName,
								isFreeCategory);
	            		((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().addBookDownloadStartEvent(mBookId, mBookName, StrRevisionType, mRevisionString, isFreeBookEventStr, actionSource);
		            }
				}
			}, false);
		} else if (operationType == OPERATION_STOP) {
			((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().stopDownloadBookRevision(book.bookId, mRevisionType, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to call stopDownloadBookRevision: , error:" + error.msg);
		            }
				}
			}, false);
		} else if (operationType == OPERATION_OPEN) {

			// The button stays disabled until the launch succeeds, the launch fails or the reader
			// exits; each of those paths enables it again.
			button.setEnabled(false);
			OpenBookProgressDialogFragment.show((Activity)mContext);
			String isFreeCategory = "N";
			if (mIsFreeCategory) {
				isFreeCategory = "Y";
			}

			String isFreeBook = "N";
			if (book.isFreeBook) {
				isFreeBook = "Y";
			}
			// The player singleton is filled in before startBookRevision. The launch and exit
			// callbacks read the engine name back from it to choose which view to show.
			SVReaderBookPlayer.getInstance().setBookEngineName(revision.bookVariantBookEngineString);
			SVReaderBookPlayer.getInstance().setUnzippedFileLocation(revision.unzippedFileLocation);
			SVReaderBookPlayer.getInstance().setUserDataPath(revision.personalizationFileLocation);
			SVReaderBookPlayer.getInstance().setBookInfo(revision.revisionString, book.name, isFreeBook, book.bookId, mRevisionType, book.subscriptionId);
			SVReaderBookPlayer.getInstance().createReadStatisticsRecorder();
			((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().mBookOpenActionSource = new AnalyticsCatalogItemActionSource(mActionSource, mProductListId, mProductListName,
					isFreeCategory);

		    ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().startBookRevision(book.bookId, mRevisionType, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	// On failure, the progress dialog is hidden, any mapped error message is
		            	// shown and the button is enabled again.
		            	Log.d(LOG_TAG, "Failed to call startBookRevision: , error:" + error.msg);
		            	OpenBookProgressDialogFragment.hide((Activity)mContext);
		            	String errorMsg = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "opening book");
		            	if (errorMsg != null) {
		            		showInfoDialog(errorMsg);
		            	}

		            	button.setEnabled(true);
		            }
				}
			}, new OnLaunchedCallback() {
				@Override
				public void call() {
					// Any open product detail dialog is hidden, not removed, so the exit callback
					// can find it by its tag and show it again.
					OpenBookProgressDialogFragment.hide((Activity)mContext);
					if (((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail") != null) {
						((ProductDetailDialogFragment)((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail")).getDialog().hide();
					}

					// Snapp engine books switch to the Snapp view with the stored file and user
					// data paths; all other engines switch to the Unity view.
					if (SVReaderBookPlayer.getInstance().isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {
						((ReaderStoreUiMainActivity)mContext).switchToSnappView(SVReaderBookPlayer.getInstance().getBookEngineName(),
								SVReaderBookPlayer.getInstance().getUnzippedFileLocation(),
								SVReaderBookPlayer.getInstance().getUserDataPath());
					} else {
						((ReaderStoreUiMainActivity)mContext).switchToUnityView();
					}
				    button.setEnabled(true);
				}
			}, new OnExitCallback() {
				@Override
				public void call(String reason) {
					// Brings back the product detail dialog hidden at launch and enables its
					// button again.
					if (((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail") != null) {
						((ProductDetailDialogFragment)((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail")).getDialog().show();
						((ProductDetailDialogFragment)((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail")).enableButton();
					}

					// Only non-Snapp books switch back to the Android view here.
					if (!SVReaderBookPlayer.getInstance().isSnappBook(SVReaderBookPlayer.getInstance().getBookEngineName())) {
						((ReaderStoreUiMainActivity)mContext).switchToAndroidView();
					}

					button.setEnabled(true);

					// This exit reason continues into the subscribe flow from the top bar. An
					// ordinary exit comes with a null reason.
					if ("BuyFullBook".equals(reason)) {
						((ReaderStoreUiMainActivity)mContext).getTopBarFragment().onSubscribeBtnClicked(null);
					}
				}
			}, true);
		}  else if (operationType == OPERATION_LEARN_MORE) {
			// Opens the detail popup only when no "ProductDetail" fragment exists yet and a book
			// id is known. Running the pending transactions right away makes a quick second click
			// find the tag and skip.
			if (((Activity)mContext).getFragmentManager().findFragmentByTag("ProductDetail") == null
					&& mBookId != null) {
				ProductDetailDialogFragment pdf = new ProductDetailDialogFragment();
				pdf.setBookId(mBookId);
				pdf.mActionSource = "Library Popup";
				pdf.mPopupActionSource = "Library";

				((Activity)mContext).getFragmentManager().beginTransaction().add(pdf, "ProductDetail").commit();
				((Activity)mContext).getFragmentManager().executePendingTransactions();
			}
		}
	}

	/**
	 * Disables the callback first, so no further product updates reach this cell while the
	 * asynchronous unregistration is still pending. The handle is copied so the error log can name
	 * it after the field has been cleared.
	 */
	public void unregisterProductChangedNotification() {
		if (mProductNotificationHandle != null
				&& mProductId != null) {
			final RegisteredCallbackHandle productHandle = mProductNotificationHandle;
			mProductNotificationHandle.disableCallback();
	        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterProductChangedNotification(mProductId, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to unregisterProductChangedNotification: " + productHandle.getId() + ", error:" + error.msg);
		            }
				}
	        }, mProductNotificationHandle, false);

	        mProductNotificationHandle = null;
		}
	}

	/**
	 * Keyed on mRevisionId, which is set only by registerDownloadNotification.
	 */
	public void unregisterBookRevisionDownloadProgressChangedNotification() {
		if (mDownloadNotificationHandle != null
				&& mRevisionId != null) {
			mDownloadNotificationHandle.disableCallback();
	        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterBookRevisionDownloadProgressChangedNotification(mRevisionId, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to unregisterBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
		            }
				}
	        }, mDownloadNotificationHandle, false);

	        mDownloadNotificationHandle = null;
		}
	}

	/**
	 * Mirrors the product version, using mBookId as the key.
	 */
	public void unregisterBookChangedNotification() {

		if (mBookNotificationHandle != null
				&& mBookId != null) {
			final RegisteredCallbackHandle bookHandle = mBookNotificationHandle;
			mBookNotificationHandle.disableCallback();
	        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterBookChangedNotification(mBookId, new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to unregisterBookChangedNotification: " + bookHandle.getId() + ", error:" + error.msg);
		            }
				}
	        }, mBookNotificationHandle, false);

	        mBookNotificationHandle = null;
		}
	}

	/**
	 * Subscribes to download progress for the book's current revision and feeds each progress
	 * value into the button's bar. With no revision, nothing is registered and mRevisionId keeps
	 * its previous value.
	 */
	private void registerDownloadNotification(final RDBook rdBook, final ProgressBarButton button) {
		RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(rdBook);

		if (revision != null) {
			mRevisionId = revision.revisionId;

			mDownloadNotificationHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerBookRevisionDownloadProgressChangedNotification(mRevisionId,
					new OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
		            if(error != null) {
		            	Log.e(LOG_TAG, "Failed to registerBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
		            }
				}
			}, new BookRevisionDownloadProgressNotificationCallback() {
				@Override
				public void call(final int progress) {
					button.getProgressBar().setProgress(progress);
				}
			}, true);
		}
	}

	/**
	 * Resets the button text and progress, then sets the cell alpha and the progress subscription
	 * from the media state. DOWNLOADING dims the cell to 0.35 and subscribes. DOWNLOAD_WAITING,
	 * PARTIALLY_DOWNLOADED and INSTALLING also dim it but unsubscribe. INSTALLED shows it fully
	 * and unsubscribes. NOT_DOWNLOADED shows it fully and leaves any subscription as it is, and a
	 * null state changes neither.
	 */
	private void updateButtonState(final ProgressBarButton button, final RDBook rdBook, MediaState mediaState) {
		boolean isNeededRegisterDownloadProgressNotification = false;
		boolean isNeededUnregisterDownloadProgressNotification = false;

		// Reset to default state
		button.setText(ReaderStoreUiStorePageUtils.getCategoryCellButtonText(mContext, rdBook));
		button.getProgressBar().setProgress(0);

		if(mediaState == MediaState.NOT_DOWNLOADED) {
			mItemView.setAlpha(1F);
		} else if(mediaState == MediaState.DOWNLOADING) {
			isNeededRegisterDownloadProgressNotification = true;
			// Starts the bar at the revision's stored progress, so it does not sit at 0 until the
			// first progress notification arrives.
			RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(rdBook);

			if (revision != null) {
				button.getProgressBar().setProgress(revision.downloadProgress);
			}

			mItemView.setAlpha(0.35F);
		} else if(mediaState == MediaState.DOWNLOAD_WAITING) {
			isNeededUnregisterDownloadProgressNotification = true;
			RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(rdBook);

			if (revision != null) {
				button.getProgressBar().setProgress(revision.downloadProgress);
			}

			mItemView.setAlpha(0.35F);
		} else if(mediaState == MediaState.PARTIALLY_DOWNLOADED) {
			isNeededUnregisterDownloadProgressNotification = true;
			RDRevision revision = ReaderStoreUiStorePageUtils.getBookRevision(rdBook);

			if (revision != null) {
				button.getProgressBar().setProgress(revision.downloadProgress);
			}

			mItemView.setAlpha(0.35F);
		} else if(mediaState == MediaState.INSTALLED) {
			isNeededUnregisterDownloadProgressNotification = true;
			mItemView.setAlpha(1F);
		} else if(mediaState == MediaState.INSTALLING) {
			isNeededUnregisterDownloadProgressNotification = true;
			mItemView.setAlpha(0.35F);
		}

		// Whatever enabled state the callers set earlier, this value is the one that remains.
		button.setEnabled(ReaderStoreUiStorePageUtils.isButtonEnabled(rdBook));

		// Should we update the download progress bars in response to download events
		// This depends on whether we are in the downloading state
		if ( isNeededRegisterDownloadProgressNotification == true) {
			// An existing subscription is replaced, not duplicated. The old handle is disabled and
			// cleared at once, and the new registration happens only after the back end confirms
			// the unregistration. It goes ahead only if no other handle appeared in the meantime
			// and the cell still shows the same book, which matters when the cell has been reused.
			// If the unregistration fails, no new subscription is made.
			if (mDownloadNotificationHandle != null
					&& mRevisionId != null) {
				final RegisteredCallbackHandle oldHandle = mDownloadNotificationHandle;
				oldHandle.disableCallback();
				mDownloadNotificationHandle = null;
		    	((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterBookRevisionDownloadProgressChangedNotification(mRevisionId, new OperationResultCallback() {
					@Override
					public void call(UnityInteropError error) {
			            if(error != null) {
			            	Log.e(LOG_TAG, "Failed to unregisterBookRevisionDownloadProgressChangedNotification, error:" + error.msg);
			            } else if (mDownloadNotificationHandle == null && mBookId != null && mBookId.equals(rdBook.bookId)) {
			            	registerDownloadNotification(rdBook, button);
			            }
					}
		        }, oldHandle, false);
			} else {
				// There is no earlier subscription, so registration happens right away.
				registerDownloadNotification(rdBook, button);
			}
		}

		if (isNeededUnregisterDownloadProgressNotification == true) {
			// The same checks as inside the unregister method; an unsubscribe request with nothing
			// registered does nothing.
			if (mDownloadNotificationHandle != null
					&& mRevisionId != null) {
				unregisterBookRevisionDownloadProgressChangedNotification();
			}
		}
	}

	/**
	 * Shows the message in a general info dialog tagged "infoDialog". The OK button adds no
	 * behaviour beyond the dialog's own, and pending transactions run at once so the dialog is
	 * attached before this method returns.
	 */
	private void showInfoDialog(String infoString) {
		if (((Activity)mContext).getFragmentManager() != null ) {

			GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
			infoDialog.setInfoString(infoString);
			infoDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
				@Override
				public void onDialogButtonClicked(ReaderDialogFragment readerDialogFragment, String buttonPressed) {
					if (buttonPressed.equals("OK")) {
					// Do nothing
					}
				}
			});
			FragmentTransaction ft = ((Activity)mContext).getFragmentManager().beginTransaction();
			ft.add(infoDialog, "infoDialog");
			ft.commit();
			((Activity)mContext).getFragmentManager().executePendingTransactions();
		}
	}
}
