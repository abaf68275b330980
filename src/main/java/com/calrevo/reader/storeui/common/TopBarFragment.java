/*
 * Runs the top bar of the store UI. Three toggle tabs (store, bookshelf, account) swap their
 * matching section fragment into the main container, and help and subscribe buttons open popups.
 * The checked tab is the current section and is kept unclickable. On a tab click all three tabs
 * become unclickable until the shared animation listener reports that the new fragment's
 * transition has ended, and then only the shown section's tab stays disabled. The activity's popup
 * flag makes a second help or subscribe press do nothing while the flag is set, and the subscribe
 * button's look comes from a listener registered with the activity's SubscriptionPurchaseManager
 * while the fragment is resumed.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calrevo.reader.R;

public class TopBarFragment extends Fragment  {

	public static final int TOP_FRAGMENT = 1;	
	/**
	 * True when the fragment is recreated from saved state; it stops onCreateView from forcing the
	 * store tab as the default selection.
	 */
	private boolean mIsFragmentInitialized=false;
	
	private ToggleButton mBookshelfButton;
	private ToggleButton mStoreButton;
	private ToggleButton mAccountButton;
	private Button mHelpButton;
	private Button mSubscribeButton;
	private TextView mSubscribeButtonExtraTextView;
	
	private Context mContext;
	
	/**
	 * The three section fragments are created once with this fragment and reused on every tab
	 * switch; the animation listener tells them apart by identity.
	 */
	BookshelfFragment mBookshelfFragment = new BookshelfFragment();
	StoreFragment mStoreFragment = new StoreFragment();
	AccountFragment mAccountFragment = new AccountFragment();
	
	/**
	 * Non-null only while the subscribe-button listener is registered; it prevents a double
	 * registration and is what onPause unregisters.
	 */
	private SubscriptionPurchaseManager.ListenerHandle mSubPurchaseBtnStateChangeListenerHandle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("test", "call topbarframgent::onCreateView");		
		// Any saved state holding this key marks the fragment as already initialized, whatever the
		// stored boolean is; onSaveInstanceState always writes it as true, and its value here only
		// affects logging.
		if(savedInstanceState!=null&&savedInstanceState.containsKey("initializedFragment")){
			if (savedInstanceState.getBoolean("initializedFragment")){
				Log.e("test", "call topbarframgent::onCreateView savedInstance true");
			}
			mIsFragmentInitialized = true;
		}
    	
    	View main_view;
    	// Inflate the layout for this fragment
    	main_view = inflater.inflate(R.layout.topbar_view, container, false);

    	// Each section fragment reports its transition animation to the same listener, which
    	// re-enables the tabs once the animation finishes.
    	mStoreFragment.setTransactionAnimationListener(mFragmentAnimationListener);
    	mBookshelfFragment.setTransactionAnimationListener(mFragmentAnimationListener);
    
    	mAccountFragment.setTransactionAnimationListener(mFragmentAnimationListener);
    	
    	Log.e("test", "call topbarframgent::onStart: "+mIsFragmentInitialized);
    	
    	mStoreButton = ((ToggleButton)main_view.findViewById(R.id.topbar_store_button));
        mBookshelfButton = ((ToggleButton)main_view.findViewById(R.id.topbar_bookshelf_button));
        mAccountButton=((ToggleButton)main_view.findViewById(R.id.topbar_account_button));
    	mHelpButton=((Button)main_view.findViewById(R.id.help_button));
    	mSubscribeButton=((Button)main_view.findViewById(R.id.subscribe_button));
    	
    	mSubscribeButtonExtraTextView = ((TextView)main_view.findViewById(R.id.subscribe_button_extra_text));
    	
    	mHelpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onHelpBtnClicked(v);
			}        	
        }); 
    	
    	mSubscribeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSubscribeBtnClicked(v);
			}        	
        }); 
		
        mStoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onToggleButtonClicked(v);				
			}
        	
        }); 
        
        mBookshelfButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				onToggleButtonClicked(v);
			}
        	
        }); 
        
        mAccountButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				onToggleButtonClicked(v);
			}
        	
        }); 
    	 
         
        // On a first creation the store section is the default: its tab is checked and made
        // unclickable, so pressing it again does nothing.
        if (!mIsFragmentInitialized)
        {
        	mStoreButton.setChecked(true);
        	mStoreButton.setClickable(false);
        }
    	
        return main_view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Registration is called again in onResume; the null check inside it keeps the second call
        // from adding a second listener.
        registerSubscriptionPurchaseButtonStateChangeListener();
    }
	
	@Override
	public void onResume() {
		super.onResume();

		registerSubscriptionPurchaseButtonStateChangeListener();
	}
	
	@Override
	public void onPause() {
		// From here until onResume the subscribe button gets no state updates; onResume registers
		// a new listener.
		unregisterSubscriptionPurchaseButtonStateChangeListener();
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreateView to skip the default store-tab selection after recreation.
		savedInstanceState.putBoolean("initializedFragment", true);
	}
	

	// Switches the main container to the section of the clicked tab; all tabs stay unclickable until the transition animation ends
	private void onToggleButtonClicked(View v)
	{
		// The isClickable checks turn clicks on the current tab, or on any tab while a transition
		// animation runs, into no-ops.
		if (v == mStoreButton && mStoreButton.isClickable()) {
			
			int animIn = R.animator.slidein_from_left;
			int animOut = R.animator.slideout_to_right;
			// The previous section is worked out from the checked tabs before they change: Library
			// unless the account tab was checked.
			String prevTab = "Library";
			if(mAccountButton.isChecked()){
				prevTab="Account";
			} 
			
			((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().addMainSectionEnteredEvent("Store", prevTab);
			
			// All tabs are disabled here; onTransactionAnimationEnded later re-enables the two
			// that are not current.
			mStoreButton.setClickable(false);
			mStoreButton.setChecked(true);
			mBookshelfButton.setClickable(false);
			mBookshelfButton.setChecked(false);
			mAccountButton.setClickable(false);
			mAccountButton.setChecked(false);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The store always slides in from the left while the old section leaves to the right.
			fragmentTransaction.setCustomAnimations(animIn,animOut);
		 
			fragmentTransaction.replace(R.id.store_ui_main_container, mStoreFragment);
			fragmentTransaction.commit();
		}
		else if (v == mBookshelfButton && mBookshelfButton.isClickable()) {
			
			String prevTab = "Store";
			// Coming from the store, the bookshelf slides in from the right; coming from the
			// account tab it slides in from the left.
			boolean slide_to_left = true;
			
			if(mAccountButton.isChecked()){
				prevTab="Account"; 
				slide_to_left=false;
			} 
			((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().addMainSectionEnteredEvent("Library", prevTab);
			
			mBookshelfButton.setClickable(false);
			mBookshelfButton.setChecked(true);
			mStoreButton.setClickable(false);
			mStoreButton.setChecked(false);
			mAccountButton.setClickable(false);
			mAccountButton.setChecked(false);
			// Pops every entry on the back stack before replacing, so the bookshelf section opens
			// with an empty back stack.
			this.getFragmentManager().popBackStackImmediate( null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (slide_to_left)			
				fragmentTransaction.setCustomAnimations(R.animator.slidein_from_right, R.animator.slideout_to_left);
			else
				fragmentTransaction.setCustomAnimations(R.animator.slidein_from_left, R.animator.slideout_to_right);	
			fragmentTransaction.replace(R.id.store_ui_main_container, mBookshelfFragment);
			fragmentTransaction.commit();
			

		}
		else if (v==mAccountButton && mAccountButton.isClickable()){
			
			String prevTab = "Store";
			// The previous section is Library if the bookshelf tab was checked, otherwise Store.
			if(mBookshelfButton.isChecked()){
				prevTab="Library";
			} 
			((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().addMainSectionEnteredEvent("Account", prevTab);
			
			mAccountButton.setClickable(false);
			mAccountButton.setChecked(true);
			mBookshelfButton.setClickable(false);
			mBookshelfButton.setChecked(false);
			mStoreButton.setClickable(false);
			mStoreButton.setChecked(false);
			this.getFragmentManager().popBackStackImmediate( null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// The account section always slides in from the right.
			fragmentTransaction.setCustomAnimations(R.animator.slidein_from_right, R.animator.slideout_to_left);	
			fragmentTransaction.replace(R.id.store_ui_main_container, mAccountFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Sets the tab states without switching fragments: true marks the bookshelf as current and
	 * false the store, and the account tab is left clickable and unchecked either way.
	 */
	public void updateButtonStateForFragment(boolean isLib){
		if(isLib){
			mBookshelfButton.setClickable(false);
			mBookshelfButton.setChecked(true);
			mStoreButton.setClickable(true);
			mStoreButton.setChecked(false);
			mAccountButton.setClickable(true);
			mAccountButton.setChecked(false);
		}
		else{
			mStoreButton.setClickable(false);
			mStoreButton.setChecked(true);
			mBookshelfButton.setClickable(true);
			mBookshelfButton.setChecked(false);
			mAccountButton.setClickable(true);
			mAccountButton.setChecked(false);
		}
	}
	
	/**
	 * Shows the help button again and clears the activity's popup flag, undoing what
	 * onHelpBtnClicked set.
	 */
	public void toggleHelpButtonVisibility(){
		mHelpButton.setVisibility(View.VISIBLE);
		((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
	}
	
	private void onHelpBtnClicked(View v){

		// While the activity's popup flag is set a press does nothing; the flag is set here before
		// the popup is shown.
		if(!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()){
			((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
			((ReaderStoreUiMainActivity)mContext).getAnalyticsCollector().addSettingsSectionEnteredEvent("FAQ");
			// The help button is hidden 200 ms after the press, posted to the thread that created
			// this Handler.
			Handler handler = new Handler();
	 		handler.postDelayed(new Runnable() {
	 			@Override
	 			public void run() {
	 				
	 				mHelpButton.setVisibility(View.INVISIBLE);
	 			}
	 		}, 200);
			
			HelpPopupView popupview = new HelpPopupView();
			// Registers this fragment as the popup's target with request code 1.
			popupview.setTargetFragment(this, 1);
			popupview.show(getFragmentManager(),"helpPopup");
		}
	}
	
	public void onSubscribeBtnClicked(View v){
		// Uses the same popup-flag gate as the help button; the flag is cleared again below only
		// if the product lookup returns no product.
		if (!((ReaderStoreUiMainActivity)mContext).isPopupEnabled()) {
			((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(true);
			
			final String currentLocation;
			
			// A null view marks a call from outside the top bar, reported as End-of-Book.
			// Otherwise the unclickable tab identifies the current section, checked in store then
			// bookshelf order, with Account as the fallback.
			if (v == null) {
				currentLocation = "End-of-Book";
			}
			else if (!mStoreButton.isClickable()) {
				currentLocation = "Store";
			}
			else if (!mBookshelfButton.isClickable()) {
				currentLocation = "Library";
			}
			else {
				currentLocation = "Account";
			}
			
			((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscribeButtonClickedEvent(currentLocation);			
			
			((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().getPurchasableBookListSubscriptionProduct(
	        new ReaderStoreUiBackEnd.GetPurchasableBookListSubscriptionProductResultCallback() {
	            @Override
	            public void call(UnityInteropError errIn, ReaderStoreUiBackEndDataType.RDProduct product) {
	                // A null product means the lookup failed, so the flag is cleared to let popups
	                // open again and an info dialog describes the connection problem.
	                if (product != null) {
	                	SubscriptionProductDetailDialogFragment dialogFrag = new SubscriptionProductDetailDialogFragment();
	                	dialogFrag.setProductId(product.productId);
	                	dialogFrag.setCurrentLocation(currentLocation);
	                	FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
	                	ft.add(dialogFrag,"SubscriptionProductDetail");
	                	ft.commit();
	                	// Runs the pending add at once, so the dialog is attached before the
	                	// callback returns.
	                	getActivity().getFragmentManager().executePendingTransactions();
	                } else {
						((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
						
						showInfoDialog("There was a problem while connecting to Examplo server.Please make sure you are connected to the internet and then try the request again.  If the problem persists, please contact Examplo customer support.");
	                }
	            }
	        });
		}
	}

	public StoreFragment getStoreFragment(){
		return mStoreFragment;
	}
	
	public BookshelfFragment getBookshelfFragment(){
		return mBookshelfFragment;
	}
	
	/**
	 * Goes through the normal click path, so nothing happens if the store tab is already
	 * unclickable.
	 */
	public void switchToStore(){
		onToggleButtonClicked(mStoreButton);
	}
	
	/**
	 * Switches to the bookshelf with no animation and sets the tab states directly, leaving store
	 * and account clickable at once instead of waiting for the animation listener.
	 */
	public void switchToBookshelf(){
		mBookshelfButton.setClickable(false);
		mBookshelfButton.setChecked(true);
		mStoreButton.setClickable(true);
		mStoreButton.setChecked(false);
		mAccountButton.setClickable(true);
		mAccountButton.setChecked(false);
		
		this.getFragmentManager().popBackStackImmediate( null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Zero resource IDs mean no custom enter or exit animation.
		fragmentTransaction.setCustomAnimations(0, 0);
		
		fragmentTransaction.replace(R.id.store_ui_main_container, mBookshelfFragment);
		fragmentTransaction.commit();
		
	}
	
	private ReaderFragment.TransactionAnimationListener mFragmentAnimationListener = new ReaderFragment.TransactionAnimationListener(){

        @Override
        public void onTransactionAnimationStarted(Fragment fragment) {

        }

        @Override
        public void onTransactionAnimationEnded(Fragment fragment) {
        	
        	// Re-enables all tabs, then disables only the tab whose fragment just finished its
        	// transition; for any other fragment all three stay clickable.
        	mStoreButton.setClickable(true);
    		mBookshelfButton.setClickable(true);
    		mAccountButton.setClickable(true);
    		
        	if(fragment==mStoreFragment){
        		mStoreButton.setClickable(false);
        	} 
        	else if (fragment==mBookshelfFragment){
        		mBookshelfButton.setClickable(false);
        	}
        	else if (fragment == mAccountFragment){
        		mAccountButton.setClickable(false);
        	}
        }
		
    };
    
    /**
     * Applies the purchase manager's state to the subscribe button: GONE when not visible,
     * clickability from buttonEnabled, and a null extra text shown as an empty string.
     */
    private class SubPurchaseBtnStateChangeListener implements 
    SubscriptionPurchaseManager.SubscriptionPurchaseButtonStateChangeListener {

		@Override
		public void onSubscriptionPurchaseButtonStateChange(
				boolean buttonVisible, boolean buttonEnabled,
				String buttonText, boolean showIndeterminateProgressIndicator,
				String buttonExtraText) {
			mSubscribeButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
			mSubscribeButton.setClickable(buttonEnabled);
			mSubscribeButton.setText(buttonText);
			if (buttonExtraText == null) {
				mSubscribeButtonExtraTextView.setText("");
			}
			else {
				mSubscribeButtonExtraTextView.setText(buttonExtraText);
			}
			
		}
    }
    
    private void registerSubscriptionPurchaseButtonStateChangeListener() {
    	// The handle serves as the registered marker, so the calls from onActivityCreated and
    	// onResume register only once.
    	if (mSubPurchaseBtnStateChangeListenerHandle == null) {
	    	SubscriptionPurchaseManager subPurchaseManager = 
	    			((ReaderStoreUiMainActivity)getActivity()).getSubscriptionPurchaseManager();
	    	
	    	mSubPurchaseBtnStateChangeListenerHandle = 
	    			subPurchaseManager.registerSubscriptionPurchaseButtonStateChangeListener(new SubPurchaseBtnStateChangeListener());
    	}
    }
    
    private void unregisterSubscriptionPurchaseButtonStateChangeListener() {
    		// Does nothing when no listener is registered; clearing the handle lets the next
    		// register call add a new listener.
    		if (mSubPurchaseBtnStateChangeListenerHandle != null) {
	    		mSubPurchaseBtnStateChangeListenerHandle.unregisterListener();
	    		mSubPurchaseBtnStateChangeListenerHandle = null;
    		}
    }
	
	private void showInfoDialog(String infoStr) {
		// Like the subscription dialog, this one is added and its transaction executed
		// immediately, but only when the activity has a fragment manager.
		if (this.getActivity().getFragmentManager() != null) {
	        GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
	        infoDialog.setInfoString(infoStr);
	        FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
	        ft.add(infoDialog,"infoDialog");
	        ft.commit();
	        
	        this.getActivity().getFragmentManager().executePendingTransactions();
		}
    }
	
	
}
