/*
 * A dialog fragment that shows one subscription product's name, description, cover image and
 * price, with a buy button and a login button. onCreateView inflates the content into the base
 * dialog's container and wires the touch and button listeners. It asks the back end for user info
 * to show or hide the login controls, then calls updateViews, which registers for change
 * notifications on mProductId; each notification fills the views, loads the image and sets the
 * price on the buy button. onDetach unregisters that notification and onDestroyView cancels image
 * loading. mPopupEnabled lets only one buy or login flow run at a time, and mCancelable decides
 * whether a tap outside dismisses the dialog.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.imagecaching.ImageLoader;

public class SubscriptionProductDetailDialogFragment extends ReaderDialogFragment {
	
	/**
	 * Set in onAttach and later cast to ReaderStoreUiMainActivity, so the host activity must be
	 * that type.
	 */
	private Context mContext;
	
	private TextView mProductNameTextView = null;
	private TextView mProductDescriptionTextView = null;
	private ImageView mProductImageView = null;
	private ImageView mProductPlaceholderImageView = null;
	private Button mBuyButton = null;
	private Button mLoginButton = null;
	private TextView mLoginLabel = null;
	private View mBackground = null;
	
	/**
	 * Name and description are filled only by the product-changed callback; updateViews shows them
	 * only if they are already non-null.
	 */
	private String mProductName = null;
	private String mProductDescription = null;
	/**
	 * Must be set through setProductId before onCreateView, because updateViews registers for
	 * notifications only when it is non-null; it is cleared after a successful unregister.
	 */
	private String mProductId = null;
	private String mCurrentLocation = null;
	
	/**
	 * True while a purchase or login flow is in progress, so a second tap on either button does
	 * nothing; the completion, result or cancel callback resets it.
	 */
	private boolean mPopupEnabled = false;
	
    /**
     * A non-null handle means this fragment is registered for product change notifications; it is
     * handed back on unregister.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mProductNotificationHandle = null;
    /**
     * Created in onCreateView and cancelled in onDestroyView.
     */
    private ImageLoader mImageLoader;

    /** Handler for the delayed touch checks. */
    private Handler mHandler = new Handler();
    
    /**
     * Read inside the delayed runnables at run time, so a change within the 250 ms delay still
     * decides whether the dialog is dismissed.
     */
    private boolean mCancelable = true;
    String mActionSource;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mContext is ready when the icon radius is read
        // there.
        mContext = activity;
    }
    
    @Override
    public void onStart() {
		// mBackground is assigned in onCreateView, which runs before onStart, so it is non-null
		// here.
		super.onStart();
		
		//dismiss on a tap outside the dialog, after a short delay
		mBackground.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent ev) {
				// Only ACTION_DOWN schedules a check; the coordinates are copied into finals
				// because the runnable reads them later.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					final int touch_x = (int)ev.getX();
					final int touch_y = (int)ev.getY();
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							/** check if the view is cancellable. If so, determine if we should dismiss this dialog. */
			                if (mCancelable) {
			                	// Passes the touched view and the down position captured 250 ms
			                	// earlier.
			                	checkClickOutSide(v,touch_x,touch_y);
			                }
						}
					}, 250L);
				}
				// Returning false leaves the event unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		
		// The base class builds the dialog frame; this fragment's layout goes into its container,
		// and with attachToRoot true the inflate call returns that container, which findViewById
		// then searches.
		View parent_view = super.onCreateView(inflater, parent, savedInstanceState);
		LinearLayout linearnLayout = (LinearLayout)parent_view.findViewById(R.id.reader_dialog_container_layout);
		
		View view = inflater.inflate(R.layout.subscription_product_detail_dialog_view, linearnLayout, true);
		
		// Unlike the background listener, this one reacts to every touch action, so a single
		// gesture can queue several checks; each check dismisses when the touch point falls
		// outside the decor view's hit rectangle.
		getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent ev) {
				final int touch_x = (int)ev.getX();
				final int touch_y = (int)ev.getY();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						/** check if the view is cancellable. If so, determine if we should dismiss this dialog. */
		                if (mCancelable) {
		                	Rect bounds = new Rect();
		                    v.getHitRect(bounds);
		                    if (!bounds.contains(touch_x, touch_y)) {
		                    	dismiss();
		                    }
		                    
		                }
					}
				}, 250L);
				return false;
			}
		});
		
		mBackground = view.findViewById(R.id.subscription_product_detail_dialog_background);
		
		TextView titleTextView = (TextView)view.findViewById(R.id.subscription_product_detail_dialog_title);
		// HTML font tags give the three parts of the title different colours.
		String text = "<font color='white'>Subscribe to </font><font color='black'>stories</font><font color='red'>alive</font>";
		titleTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
	
		
		mProductNameTextView = (TextView)view.findViewById(R.id.subscription_product_detail_dialog_book_name);
		mProductDescriptionTextView = (TextView)view.findViewById(R.id.subscription_product_detail_dialog_book_description);
		mProductImageView = (ImageView)view.findViewById(R.id.subscription_product_detail_dialog_book_icon);
		mProductPlaceholderImageView = (ImageView)view.findViewById(R.id.subscription_product_detail_dialog_book_icon_placeholder);

        // Corner radius in pixels, handed to the ImageLoader for the product icon.
        int iconBaseRadius =
                mContext.getResources().getDimensionPixelSize(R.dimen.subscription_product_detail_dialog_icon_corner_radius);

		// Wraps the activity's shared image loader around the main and placeholder image views;
		// the last two arguments are drawable resources.
		mImageLoader = new ImageLoader( ((ReaderStoreUiMainActivity)getActivity()).getImageLoader(),
				getActivity().getResources(), mProductImageView,
                mProductPlaceholderImageView,
                null, null, iconBaseRadius, ImageLoader.ImageSize.ImageSizeNormal, R.drawable.store_item_thumbnail_placeholder,
                R.drawable.popup_caution_icon);
		
		mBuyButton = (Button)view.findViewById(R.id.subscription_product_detail_dialog_buy_button);
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Ignores the tap while another flow runs; the flag is set before the purchase
				// starts, so fast double taps start only one purchase.
				if (!mPopupEnabled) {
					
					mPopupEnabled = true;
					
					// track the purchase initiation
					((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().
	    					addSubscriptionPurchaseInitiatedEvent(mCurrentLocation, mProductId, mProductName);
					
					// start the purchase process
					SubscriptionPurchaseManager subPurchaseManager = ((ReaderStoreUiMainActivity)getActivity()).getSubscriptionPurchaseManager();
					// The callback clears mPopupEnabled first, so both buttons work again after
					// either success or failure.
					subPurchaseManager.performSubscriptionPurchaseButtonAction(new SubscriptionPurchaseManager.ActionCompletionCallback() {
						@Override
						public void call(Throwable throwable) {
							
							mPopupEnabled = false;
							if (throwable == null) {
								Log.d("SubscriptionProductDetailDialogFragment", "Subscription purchase button action succeeded");
								
								// close this dialog
		    	 		        dismiss();
							} else {
								Log.e("SubscriptionProductDetailDialogFragment", "Subscription purchase button action failed:", throwable);
								
								// report the error if it's due to an UnityInteropError exception
		    					if (throwable instanceof UnityInteropErrorException) {
			    					UnityInteropErrorException backEndErrException = (UnityInteropErrorException)throwable;
			    					// if there's a special error message for this error, show it
			    					String errorMsg = ReaderStoreUiBackEndExceptionHandler.
			    							getErrorMessage(backEndErrException.getError(), "processing subscription purchase");
			    					// A null message means there is no special text for this
			    					// error, so no dialog is shown.
			    					if (errorMsg != null) {
			    						
			    						// show the error dialog
			    						showInfoDialog(errorMsg);
			    					}
		    					}
							}
						}
					}); 
		        }
			}
		});
		
		mLoginButton = (Button)view.findViewById(R.id.subscription_product_detail_dialog_login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!mPopupEnabled) {
					
					mPopupEnabled = true;
					
					// The skip button is hidden, so the login dialog ends only through a result or
					// a cancel.
					final LoginAndCreateAccountDialogFragment loginAndCreateAccountDialog = new LoginAndCreateAccountDialogFragment();
			        
			        loginAndCreateAccountDialog.setSkipButtonVisibility(false);
			        loginAndCreateAccountDialog.setLoginAndCreateAccountResultListener(new LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener() {
						@Override
		                public void loginAndCreateAccountResult(ReaderDialogFragment dialog, boolean result) {
							
							mPopupEnabled = false;
							
		                	// This listener dismisses the login dialog itself, then hides the
		                	// login controls on success.
		                	loginAndCreateAccountDialog.dismiss();
		                	
		                	// if the login result shows a successful login, make the login button and text invisible
		                	if (result) {
		                    	mLoginButton.setVisibility(View.INVISIBLE);
		                    	mLoginLabel.setVisibility(View.INVISIBLE);
	                    	} 
						}
		        	});
			        
			        // Without this reset, cancelling the login dialog would leave both buttons
			        // blocked.
			        loginAndCreateAccountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 					@Override
	 					public void  onCancel(DialogInterface dialog){
	 						mPopupEnabled = false;
	 					}
					});//login and create account cancel listener

			        // executePendingTransactions right after commit adds the login dialog at once
			        // instead of on a later loop pass.
			        FragmentTransaction loginTransaction = ((ReaderStoreUiMainActivity) mContext).getFragmentManager().beginTransaction();			        
			        loginTransaction.add(loginAndCreateAccountDialog, "loginAndCreateAccount");
			        loginTransaction.commit();
			        ((ReaderStoreUiMainActivity) mContext).getFragmentManager().executePendingTransactions();
		        }
			}
	   	 	
		});
		
		// Built-in outside-touch cancel is turned off so that only the custom delayed listeners,
		// which respect mCancelable, can dismiss the dialog.
		getDialog().setCanceledOnTouchOutside(false);
		mLoginLabel = (TextView)view.findViewById(R.id.subscription_product_detail_dialog_login_label);
		
		//set login stuff to visible/invisible
    	((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().getUserInfo(new ReaderStoreUiBackEnd.GetUserInfoResultCallback() {
			// A non-null userName counts as logged in and hides the login button and label; the
			// error argument is not checked.
			@Override
			public void call(UnityInteropError error, String userId, String userName, String authToken) {
				
				if (userName != null) {
					mLoginButton.setVisibility(View.INVISIBLE);
		        	mLoginLabel.setVisibility(View.INVISIBLE);
				} else {
					mLoginButton.setVisibility(View.VISIBLE);
		        	mLoginLabel.setVisibility(View.VISIBLE);					
				}
			}
        }, true);
		
		// fill in the views with product info
		updateViews();

        // Returns the base frame, not the inner container, so the whole dialog layout is used.
        return parent_view;
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
	    super.onDismiss(dialog);
	}
	
    @Override
    public void onDetach(){
        super.onDetach();
    	
    	unregisterProductChangedNotification();
    }
    
    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    	// Stops any pending cover-image load so it does not write into views that are being
    	// destroyed.
    	mImageLoader.cancel();
    }
    
    public void setProductId(String productId) {
    	
    	mProductId = productId;
    }
    
    public void setCurrentLocation(String currentLocation) {
    	
    	mCurrentLocation = currentLocation;
    }
    
    
    /**
     * Product text is set only if already known; registration needs an activity, a back end and a
     * product id, otherwise the views keep their layout defaults.
     */
    private void updateViews() {
    	
    	if (mProductName != null && mProductNameTextView != null) {
    		mProductNameTextView.setText(mProductName);
    	}
    	
    	if (mProductDescription != null && mProductDescriptionTextView != null) {
    		mProductDescriptionTextView.setText(mProductDescription);
    	}
    	
    	//subscribe to changes of this product if a productId is available
    	if (getActivity() != null) {
    	    if (((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd() != null) {
    		    if (mProductId != null) {
		    		//subscribe to changes of this product
		    		mProductNotificationHandle = ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().registerProductChangedNotification(mProductId, new ReaderStoreUiBackEnd.OperationResultCallback() {
						@Override
						public void call(UnityInteropError error) {
							
							if (error != null) {
								Log.e("SubscriptionProductDetailDialogFragment", "Failed to register product change notification: " + error.msg);
							}
						}
		    		}, new ReaderStoreUiBackEnd.ProductChangedNotificationCallback() {
						@Override
						public void call(ReaderStoreUiBackEndDataType.RDProduct product) {
							
							// Each notification overwrites the stored name and description, so
							// later notifications replace the earlier text.
							mProductName = product.name;
					    	if (mProductName != null && mProductNameTextView != null) {
					    		mProductNameTextView.setText(mProductName);
					    	}
					    	
					    	mProductDescription = product.longDescription;
					    	if (mProductDescription != null && mProductDescriptionTextView != null) {
					    		mProductDescriptionTextView.setText(mProductDescription);
					    	}
			
					    	//load the cover image
					    	mImageLoader.setImageUrl(product.coverflowImageUrl);
	
					    	SubscriptionPurchaseManager subPurchaseManager = ((ReaderStoreUiMainActivity)getActivity()).getSubscriptionPurchaseManager();
					    	subPurchaseManager.getPriceString(product, new SubscriptionPurchaseManager.PriceResultCallback() {
								@Override
								public void call(String priceStr) {
			    			    	// Shows the price as "Buy for " plus the string from the
			    			    	// purchase manager, e.g. a price string "$2.99" gives "Buy for
			    			    	// $2.99".
			    			    	mBuyButton.setText("Buy for " + priceStr);
								}
							});
						}
		    		}, true);
		    	}
    	    }
    	}
    }
    
    /**
     * Disables the callback before asking the back end to unregister, so no late notification
     * updates the views; on success the handle and id are cleared, so a second call does nothing,
     * while on error both are kept.
     */
    private void unregisterProductChangedNotification() {
    	
    	Log.d("SubscriptionProductDetailDialogFragment","unregisterProductChangedNotification()");
    	
    	if (mProductNotificationHandle != null && mProductId != null) {
    		//since we are registered, we want to unregister for change notifications
    		mProductNotificationHandle.disableCallback();
    		((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().unregisterProductChangedNotification(mProductId, new ReaderStoreUiBackEnd.OperationResultCallback() {
				@Override
				public void call(UnityInteropError error) {
					
					if (error != null) {
						Log.e("SubscriptionProductDetailDialogFragment", "Failed to unregisterProductChangedNotification: " + mProductNotificationHandle.getId() + ", error:" + error.msg);
					}
					else {
						//we are successfully unsubscribed to this notification, so mark it as non-registered
						mProductNotificationHandle = null;
						//and null out the product id
						mProductId = null;
					}
				}
    		}, mProductNotificationHandle, false);
    	}
    }
    
    /**
     * Turns off both outside-tap dismissal (through mCancelable) and the framework's cancel.
     */
    public void disableButton(){
        mCancelable = false;
        setCancelable(mCancelable);
    }
    /**
     * Restores outside-tap dismissal and framework cancel; showInfoDialog calls this when the user
     * confirms.
     */
    public void enableButton(){
        mCancelable = true;
        setCancelable(mCancelable);
    }
 
    /**
     * Does nothing when the fragment has no fragment manager; otherwise it adds the info dialog at
     * once.
     */
    private void showInfoDialog(String errorMessage) {
    	if (getFragmentManager() != null) {
        	GeneralInfoDialogFragment infoDialogFrag = new GeneralInfoDialogFragment();
        	infoDialogFrag.setInfoString(errorMessage);
        	infoDialogFrag.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
				@Override
				public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonLabel) {
					// Only a button labelled exactly "OK" re-enables cancelling; any other label
					// leaves mCancelable unchanged.
					if (buttonLabel.equals("OK"))
					{
						//allow further cancelations once the user dismisses the dialog by acknowledging it
        		        enableButton();
					}
				}
			});
        	
			FragmentTransaction infoDialogTransaction = getFragmentManager().beginTransaction();
			infoDialogTransaction.add(infoDialogFrag, "infoDialog");
			infoDialogTransaction.commit();
			getFragmentManager().executePendingTransactions();
		}
    }
}
