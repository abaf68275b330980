/*
 * Builds the store page: a banner section, a styled header, a reading-level button and a vertical
 * stack of feature categories, each shown as a horizontal list of books. onCreateView inflates the
 * page once, caches it in m_view and registers three backend notifications. The marketing-slot
 * notification shows or hides the banner section. Two product-list collection notifications
 * rebuild the feature categories with their rows and the full categories, registering one
 * product-list notification per id and keeping each handle on its category. finalize undoes these
 * registrations in a fixed order, and taps lead to a product detail dialog, the reading-level
 * popup or a CategoryFragment, with category entries sent to the analytics collector.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevo.reader.R;

import java.util.List;

/**
 * Every backend, popup-flag and analytics call casts m_context to ReaderStoreUiMainActivity, so
 * this fragment only works while attached to that activity.
 */
public class StoreFragment extends ReaderFragment{

    /**
     * Set in onAttach and null before it; onCreateView and all registration methods depend on it
     * being set first.
     */
    private Context m_context = null;
    /**
     * finalize calls destoryView on it and sets it to null, which is why the scroll listener
     * checks for null before forwarding.
     */
    ReaderStoreUiStorePageBannerViewGroup   m_banner_viewgroup;
    /**
     * Cached root view. Once set, onCreateView returns it as is, so the layout is inflated and the
     * notifications are registered only on the first call.
     */
    View                                    m_view;
    ReaderStoreUiStorePageVerticalScrollView m_scroll_view;
    LinearLayout m_category_view_layout;

    /**
     * The feature array, m_category_name_buttons and m_category_list_views are parallel: index i
     * in each refers to the same category row, and updateFeatureCategories reallocates all three
     * with one length.
     */
    private ReaderStoreUiStorePageFeatureCategory[] m_feature_categories;
    private Button[] m_category_name_buttons;
    private ReaderStoreUiStorePageHorizontalListView[] m_category_list_views;
    /**
     * Filled from its own collection notification and never shown directly; its entries are only
     * updated with product lists and unregistered again.
     */
    private ReaderStoreUiStorePageFullCategory[] m_full_categories;

    /**
     * Each of the three handles is assigned when its notification is registered and set back to
     * null only in the success callback of its unregister request, so a failed request leaves it
     * set.
     */
    UnityInteropCallbackManager.RegisteredCallbackHandle m_feature_category_collection_changed_notification_handle;
    UnityInteropCallbackManager.RegisteredCallbackHandle m_full_category_collection_changed_notification_handle;
    UnityInteropCallbackManager.RegisteredCallbackHandle m_banner_changed_notification_handle;

    /**
     * Container of the banner section; the marketing-slot callback switches it between GONE and
     * VISIBLE.
     */
    private View mStoreBannerLayout;

    ImageButton m_category_button;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; backend callbacks use it to run view and array updates there.
     */
    Handler mHandler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_context = activity;
    }

    /**
     * This override and the next three only call through to the superclass.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if(m_view == null){

            Log.e("test", "onCreateView: view is null" );

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View main_view = inflater.inflate(R.layout.reader_store_ui_store_page_fragment, container, false);

            m_banner_viewgroup = (ReaderStoreUiStorePageBannerViewGroup) main_view.findViewById(R.id.store_banner_viewgroup);
            // The banner group receives the whole root view, not only its own subtree.
            m_banner_viewgroup.createView(main_view);

            mStoreBannerLayout = main_view.findViewById(R.id.store_banner_layout);

            TextView text_view = (TextView) main_view.findViewById(R.id.store_page_header_textview);
            String text = "<font color='black'>stories</font><font color='red'>alive</font> <font color='white'>Library</font>";
            // Html.fromHtml turns the font tags into color spans, and the SPANNABLE buffer type
            // keeps those spans on the text.
            text_view.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

            m_category_button = (ImageButton) main_view.findViewById(R.id.store_page_category_button);
            m_category_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReadingLevelPopup();
                }
            });

            m_category_view_layout = (LinearLayout) main_view.findViewById(R.id.category_vert_layout);

            // The banner is registered first, then the full and then the feature collections. The
            // two category registrations each start by unregistering any existing categories and
            // clearing their array.
            registerBannerChangedNotification();
            registerFullCategoryChangedNotification();
            registerFeatureCategoryChangedNotification();

            m_scroll_view = (ReaderStoreUiStorePageVerticalScrollView) main_view.findViewById(R.id.layout_store_scrollview);

            // Every vertical scroll is forwarded to the banner group; its own onScrollChanged
            // decides what to do with it, and the listener ignores scrolls after finalize has
            // cleared the group.
            m_scroll_view.setScrollViewListener(new ReaderStoreUiStorePageVerticalScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(ReaderStoreUiStorePageVerticalScrollView scrollView, int x, int y, int oldx, int oldy) {

                    if( m_banner_viewgroup != null )
                    {
                        m_banner_viewgroup.onScrollChanged();
                    }
                }
            });

            // The view is cached only after all wiring and registration are done.
            m_view = main_view;
        }

        return m_view;
    }

    /**
     * Only entries that have both a product list and a handle are unregistered. An entry whose
     * product list is still null only has its callback disabled. A handle is cleared only when the
     * backend reports success, so a failed unregistration leaves it set. The category is copied to
     * a final local for the callback.
     */
    private void unregisterFullCategories(){
        if( m_full_categories != null )
        {
            for(int i = 0; i < m_full_categories.length; i++)
            {
                final ReaderStoreUiStorePageFullCategory category = m_full_categories[i];
                if( category != null && category.getHandle() != null )
                {
                    category.getHandle().disableCallback();
                }
                if( m_full_categories[i] != null
                        && m_full_categories[i].getProductList() != null
                        && m_full_categories[i].getHandle() != null )
                {
                    ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd()
                            .unregisterProductListChangedNotification(
                                    m_full_categories[i].getProductList().curatedProductListId,
                                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                                        @Override
                                        public void call(UnityInteropError error) {
                                            if( error != null ){
                                                Log.e("StoreFragment", "Failed to unregisterProductListChangedNotification");
                                            }else{
                                                category.setHandle(null);
                                            }
                                        }
                                    },
                                    m_full_categories[i].getHandle(),
                                    false
                            );
                }
            }
        }
    }

    /**
     * Mirrors unregisterFullCategories for m_feature_categories: a null array does nothing, each
     * category with a handle has its callback disabled, and an unregister request goes out only
     * when the category also has a product list. The handle is cleared only on success.
     */
    private void unregisterFeatureCategories(){

        if( m_feature_categories != null )
        {
            for(int i = 0; i < m_feature_categories.length; i++)
            {
                final ReaderStoreUiStorePageFeatureCategory category = m_feature_categories[i];
                if( category != null && category.getHandle() != null )
                {
                    category.getHandle().disableCallback();
                }
                if( m_feature_categories[i] != null
                        && m_feature_categories[i].getProductList() != null
                        && m_feature_categories[i].getHandle() != null )
                {
                    ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd()
                            .unregisterProductListChangedNotification(
                                    m_feature_categories[i].getProductList().curatedProductListId,
                                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                                        @Override
                                        public void call(UnityInteropError error) {
                                            if( error != null ){
                                                Log.e("StoreFragment", "Failed to unregisterProductListChangedNotification");
                                            }else{
                                                category.setHandle(null);
                                            }
                                        }
                                    },
                                    m_feature_categories[i].getHandle(),
                                    false
                            );
                }
            }
        }
    }

    /**
     * Calls cleanUp on every cell currently attached as a child of each horizontal list. An
     * AdapterView holds only the cells it has laid out, not one per item. Only the book cells
     * (StoreGridViewCellView) are cleaned; the padding, "more" and "empty" cells are skipped.
     */
    private void unregisterFeatureCategoryCells(){
        if( m_category_list_views != null )
        {
            for(int i = 0; i < m_category_list_views.length; i++)
            {
                if( m_category_list_views[i] != null )
                {
                    for (int n = 0; n < m_category_list_views[i].getChildCount(); n++) {
                        StoreGridViewCellView cell_info = m_category_list_views[i].getChildAt(n) instanceof StoreGridViewCellView ? (StoreGridViewCellView) m_category_list_views[i].getChildAt(n) : null;
                        if( cell_info != null )
                        {
                            cell_info.cleanUp();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a handle. Otherwise the callback is disabled before the request is
     * sent, and the handle is cleared only when the backend reports success; on failure it stays
     * set and the error is only logged.
     */
    private void unregisterBannerChangedNotification(){
        if( m_banner_changed_notification_handle != null )
        {
            m_banner_changed_notification_handle.disableCallback();
            ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().unregisterDisplayMarketingSlotCollectionChangedNotification(
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                        @Override
                        public void call(UnityInteropError error) {
                            if( error != null ) {
                                Log.e("StoreFragment", "Failed to unregisterDisplayMarketingSlotCollectionChangedNotification");
                            }
                            else
                            {
                                m_banner_changed_notification_handle = null;
                            }
                        }
                    },
                    m_banner_changed_notification_handle,
                    false );
        }
    }

    /**
     * A tab switch removes this fragment, but TopBarFragment keeps it and adds it again with its
     * cached view and live registrations, so only a destroy with the activity tears them down.
     */
    @Override
    public void onDestroy()
    {
        if( !isRemoving() )
        {
            finalize();
        }
        super.onDestroy();
    }

    /**
     * Tears down the page in order: the banner view is destroyed and dropped, book cells are
     * cleaned while their list views still hold them, then the feature, full and banner
     * registrations are removed, and last the two collection notifications. Any Throwable from a
     * step ends the remaining steps and is only printed.
     */
    public void finalize()
    {
        try {
            super.finalize();

            Log.e("test", "call onDetach" );

            if( m_banner_viewgroup != null ) {
                m_banner_viewgroup.destoryView();
                m_banner_viewgroup = null;
            }

            unregisterFeatureCategoryCells();
            unregisterFeatureCategories();
            unregisterFullCategories();
            unregisterBannerChangedNotification();

            // Both collection handles are removed with the same backend method, each request
            // passing its own handle, and each handle is cleared only by its own success callback.
            if( m_feature_category_collection_changed_notification_handle != null )
            {
                ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().unregisterDisplayLongProductListCollectionChangedNotification(
                        new ReaderStoreUiBackEnd.OperationResultCallback() {
                            @Override
                            public void call(UnityInteropError error) {
                                if( error != null ) {
                                    Log.e("StoreFragment", "Failed to unregisterDisplayLongProductListCollectionChangedNotification");
                                }
                                else
                                {
                                    m_feature_category_collection_changed_notification_handle = null;
                                }
                            }
                        },
                        m_feature_category_collection_changed_notification_handle,
                        false
                );
            }

            if( m_full_category_collection_changed_notification_handle != null )
            {
                ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().unregisterDisplayLongProductListCollectionChangedNotification(
                        new ReaderStoreUiBackEnd.OperationResultCallback() {
                            @Override
                            public void call(UnityInteropError error) {
                                if( error != null ) {
                                    Log.e("StoreFragment", "Failed to unregisterDisplayLongProductListCollectionChangedNotification");
                                }
                                else
                                {
                                    m_full_category_collection_changed_notification_handle = null;
                                }
                            }
                        },
                        m_full_category_collection_changed_notification_handle,
                        false
                );
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The activity-wide popup flag lets only one popup open at a time. It is set to true before
     * the dialog is shown and this method never resets it, so while it stays true further taps on
     * the category button do nothing.
     */
    private void showReadingLevelPopup(){

        if( ((ReaderStoreUiMainActivity)m_context).isPopupEnabled() == false ) {

            ((ReaderStoreUiMainActivity) m_context).setIsPopupEnabled( true );

            ReaderStoreUiStorePageReadingLevelPopupDialog popup = new ReaderStoreUiStorePageReadingLevelPopupDialog();
            // The category button is the reference view even when the popup is requested from a
            // list adapter.
            popup.setRefView(m_category_button);
            popup.show(getFragmentManager(), getTag());
        }

    }

    /**
     * Opens the full category page. The category's product list may still be null; only the log
     * line checks it, and the CategoryFragment receives the category either way.
     */
    private void switchToCategoryLibrary(ReaderStoreUiStorePageFullCategory category){

        Log.e("test", "call switchToCategoryLibrary: " );

        if( category.getProductList() != null)
        {
            Log.e("test", "switchToCategoryLibrary: " + category.getProductList().curatedProductListId );
        }

        CategoryFragment category_lib_fragment = new CategoryFragment();
        category_lib_fragment.setCategory(category);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The first two animators run when this page is replaced, the last two when the back stack
        // is popped.
        transaction.setCustomAnimations(
                R.animator.slidein_from_right,  // slide in from right
                R.animator.slideout_to_left,  // slide out to left
                R.animator.slidein_from_left,   // slide back in from left
                R.animator.slideout_to_right );  // slide back out to right
        // The new fragment replaces whatever is in the main container, and adding the transaction
        // to the back stack lets the back button bring this page back.
        transaction.replace(R.id.store_ui_main_container, category_lib_fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Rebuilds all feature category rows from a new collection of product-list ids. Old cells and
     * registrations are torn down first, then the three parallel arrays are reallocated, the
     * layout is cleared and one row is inflated per id, and finally one product-list notification
     * is registered per id. For a collection of 3 ids this gives 3 empty rows and 3 registrations;
     * an empty collection leaves the layout empty and all arrays of length 0.
     */
    private void updateFeatureCategories(List<String> listCollection){

        Log.e("test", "call updateFeatureCategories: collection size: " + listCollection.size());

        // Cells must be cleaned while the old list views still hold them as children, so this runs
        // before the arrays are replaced and removeAllViews drops the rows.
        unregisterFeatureCategoryCells();
        unregisterFeatureCategories();

        m_feature_categories = new ReaderStoreUiStorePageFeatureCategory[listCollection.size()];
        m_category_name_buttons = new Button[m_feature_categories.length];
        m_category_list_views = new ReaderStoreUiStorePageHorizontalListView[m_feature_categories.length];

        m_category_view_layout.removeAllViews();

        for(int i = 0; i < m_feature_categories.length; i++){

            // Inflated with no parent; the row is attached to the vertical layout at the end of
            // this iteration.
            View category_view = LayoutInflater.from(m_context).inflate(R.layout.store_category_view, null);

            ReaderStoreUiStorePageHorizontalListView one_category_list_view =
                    (ReaderStoreUiStorePageHorizontalListView) category_view.findViewById(R.id.store_category_listview);

            m_category_list_views[i] = one_category_list_view;
            // Tapping a book opens its detail dialog; the row index is not needed because every
            // value comes from the tapped cell.
            m_category_list_views[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // This uses the same activity-wide flag as showReadingLevelPopup. The flag is
                    // reset when the tapped cell has no book id or is no book cell (padding, "more",
                    // "empty"), so tapping such a cell does not block later taps.
                    if( ((ReaderStoreUiMainActivity)m_context).isPopupEnabled() == false ) {

                        ((ReaderStoreUiMainActivity) m_context).setIsPopupEnabled( true );

                        // Padding, "more" and "empty" cells are not StoreGridViewCellView, so they
                        // end up as null here.
                        StoreGridViewCellView cell_info = v instanceof StoreGridViewCellView ? (StoreGridViewCellView) v : null;
                        if (cell_info != null && cell_info.mBookId != null) {
                            // The dialog takes the book id and the cell's list id, list name and
                            // free-category flag; the two action-source strings are fixed labels
                            // for this entry path.
                            final ProductDetailDialogFragment dialog = new ProductDetailDialogFragment();
                            dialog.setBookId(cell_info.mBookId);
                            dialog.mProductListId = cell_info.mProductId;
                            dialog.mProductListName = cell_info.mProductListName;
                            dialog.mIsFreeCategory = cell_info.mIsFreeCategory;
                            dialog.mActionSource = "Store Popup";
                            dialog.mPopupActionSource = "Short Curated List";
                            getFragmentManager().beginTransaction().add(dialog, "ProductDetail").commit();
                            // Runs the add transaction at once instead of waiting for the next
                            // pass of the main thread.
                            getFragmentManager().executePendingTransactions();
                        }
                        else
                        {
                            ((ReaderStoreUiMainActivity) m_context).setIsPopupEnabled(false);
                        }
                    }
                }
            });

            Button one_category_button = (Button) category_view.findViewById(R.id.enterCategoryButton);
            m_category_name_buttons[i] = one_category_button;

            // A final copy of the loop index lets the click listener refer to its own row.
            final int category_index = i;

            m_category_name_buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The feature category is read from the array when the button is tapped, so it
                    // is whatever object the array holds at that moment, turned into a full
                    // category by the utility method.
                    ReaderStoreUiStorePageFullCategory full_category =
                            ReaderStoreUiStorePageUtils.getFullCategoryFromFeatureCategory(m_context, m_feature_categories[category_index]);

                    // The analytics event is queued before the page switch, with "Tab Button" as
                    // the entry method.
                    addCatalogCategoryEnteredEvent(m_feature_categories[category_index], "Tab Button");
                    switchToCategoryLibrary(full_category);
                }
            });

            Log.e("test", "add category_view" );
            m_category_view_layout.addView(category_view);
        }

        if( m_feature_categories.length > 0 )
        {
        }

        // Second pass: each row gets a category with no product list, and its product-list
        // notification is registered with the id at the same index in the collection.
        for(int i = 0; i < m_feature_categories.length; i++){

            final int category_index = i;

            m_feature_categories[category_index] = new ReaderStoreUiStorePageFeatureCategory(m_context,null,null);

            // Register for product list change notification

            UnityInteropCallbackManager.RegisteredCallbackHandle handle =
                    ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().registerProductListChangedNotification(
                            listCollection.get(i),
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
                                public void call(final ReaderStoreUiBackEndDataType.RDProductList productList) {

                                    Log.e("test", "call ProductListChangedNotificationCallback: index: " + category_index );

                                    // The callback hands the work to mHandler, so the arrays and
                                    // views for this row are updated on the handler's thread.
                                    mHandler.post( new Runnable() {

                                        @Override
                                        public void run() {

                                            // The product list is set before the adapter is
                                            // fetched and attached, and this happens again each
                                            // time a new list for this row arrives.
                                            m_feature_categories[category_index].setProductList(productList);
                                            m_category_list_views[category_index].setAdapter(m_feature_categories[category_index].getAdapter() );

                                            // The row's button shows the product list's name as
                                            // its label.
                                            m_category_name_buttons[category_index].setText(productList.name);

                                            // Both listeners are set on whatever adapter
                                            // getAdapter returns now, on every notification for
                                            // this row.
                                            m_feature_categories[category_index].getAdapter().setShowFullCategoryListener(new StorePageListViewAdapter.ShowFullCategoryListener() {
                                                @Override
                                                public void onShowFullCategory(ReaderStoreUiStorePageFullCategory category) {
                                                    // Entering through the "more" cell records the event
                                                    // with "More Cell" and then opens the category that
                                                    // the adapter passes in.
                                                    addCatalogCategoryEnteredEvent(m_feature_categories[category_index], "More Cell");
                                                    switchToCategoryLibrary(category);
                                                }
                                            });

                                            m_feature_categories[category_index].getAdapter().setShowReadingLevelPopupListener(new StorePageListViewAdapter.ShowReadingLevelPopupListener() {
                                                @Override
                                                public void onShowReadingLevelPopup() {
                                                    showReadingLevelPopup();
                                                }
                                            });
                                        }
                                    });
                                }
                            },
                            false
                    );

            // The handle is stored on the category so unregisterFeatureCategories can remove it
            // later. That method unregisters it only once the category has a product list; before
            // that it only disables the callback.
            m_feature_categories[category_index].setHandle(handle);
        }
    }

    /**
     * Drops existing feature categories and registers for the collection of feature product-list
     * ids. Each delivered collection is posted to mHandler, and updateFeatureCategories rebuilds
     * the rows on that thread.
     */
    private void registerFeatureCategoryChangedNotification(){

        Log.d("StoreFragment", "registerFeatureCategoryChangedNotification");

        unregisterFeatureCategories();
        m_feature_categories = null;

        m_feature_category_collection_changed_notification_handle =
                ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().
                        registerDisplayLongProductListCollectionChangedNotification(
                                new ReaderStoreUiBackEnd.OperationResultCallback() {
                                    @Override
                                    public void call(UnityInteropError error) {
                                        if (error != null) {
                                            Log.e("StoreFragment", "Failed to registerDisplayLongProductListCollectionChangedNotification");
                                        }
                                    }
                                },
                                new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback() {
                                    @Override
                                    public void call(final List<String> listCollection) {

                                        final StoreFragment outer_this = StoreFragment.this;

                                        mHandler.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                outer_this.updateFeatureCategories(listCollection);
                                            }
                                        });
                                    }
                                },
                                false
                        );
    }

    /**
     * Same pattern as the feature rows but without views: one full category per id, each with a
     * product-list notification whose handle is stored on it. For 2 ids the array has length 2,
     * and both entries have null product lists until their notifications arrive.
     */
    private void updateFullCategories(List<String> listCollection){
        Log.d("StoreFragment", "enter updateFullCategories: " + listCollection.size());

        unregisterFullCategories();

        m_full_categories = new ReaderStoreUiStorePageFullCategory[listCollection.size()];

        for (int i = 0; i < m_full_categories.length; i++) {

            final int category_index = i;

            m_full_categories[category_index] = new ReaderStoreUiStorePageFullCategory(m_context, null, null);

            // Register for product list change notification

            UnityInteropCallbackManager.RegisteredCallbackHandle handle =
                    ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd().registerProductListChangedNotification(
                            listCollection.get(i),
                            new ReaderStoreUiBackEnd.OperationResultCallback() {
                                @Override
                                public void call(UnityInteropError error) {
                                    if (error != null) {
                                        Log.e("StoreFragment", "Failed to registerDisplayLongProductListCollectionChangedNotification");
                                    }
                                }
                            },
                            new ReaderStoreUiBackEnd.ProductListChangedNotificationCallback() {
                                @Override
                                public void call(final ReaderStoreUiBackEndDataType.RDProductList productList) {
                                    // Unlike the feature rows, the list is set on the category
                                    // directly in the callback, without posting to mHandler.
                                    m_full_categories[category_index].setProductList(productList);
                                }
                            },
                            false
                    );

            m_full_categories[category_index].setHandle(handle);
        }
    }

    /**
     * Drops existing full categories and registers for the collection notification; each delivered
     * collection is posted to mHandler and passed to updateFullCategories.
     */
    private void registerFullCategoryChangedNotification( ){

        Log.d("StoreFragment", "registerFullCategoryChangedNotification");

        unregisterFullCategories();
        m_full_categories = null;

        m_full_category_collection_changed_notification_handle =
                ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd().
                        registerDisplayLongProductListCollectionChangedNotification(
                                new ReaderStoreUiBackEnd.OperationResultCallback() {
                                    @Override
                                    public void call(UnityInteropError error) {
                                        if (error != null) {
                                            Log.e("StoreFragment", "Failed to registerDisplayLongProductListCollectionChangedNotification");
                                        }
                                    }
                                },
                                new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback() {
                                    @Override
                                    public void call(final List<String> listCollection) {

                                        final StoreFragment outer_this = StoreFragment.this;

                                        mHandler.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                outer_this.updateFullCategories(listCollection);
                                            }
                                        });

                                    }
                                },
                                false
                        );
    }

    /**
     * Registers for the marketing-slot collection. Only the slot count is used here; the banner
     * view group handles its own content.
     */
    private void registerBannerChangedNotification() {
        Log.d("StoreFragment", "registerBannerChangedNotification");
        m_banner_changed_notification_handle =
                ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd().
                        registerDisplayMarketingSlotCollectionChangedNotification(
                                new ReaderStoreUiBackEnd.OperationResultCallback() {
                                    @Override
                                    public void call(UnityInteropError error) {
                                        if (error != null) {
                                            Log.e("StoreFragment", "Failed to registerDisplayMarketingSlotCollectionChangedNotification");
                                        }
                                    }
                                },
                                new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback() {
                                    @Override
                                    public void call(final List<String> listCollection) {

                                        // Show the banner section only while there are marketing slots
                                        if (listCollection.size() > 0) {
                                            // Visibility changes only between GONE and VISIBLE,
                                            // and the root is invalidated only when it changes.
                                            // For example 2 slots while GONE makes it VISIBLE, 2
                                            // slots while already VISIBLE changes nothing, and a
                                            // layout left INVISIBLE is not touched.
                                            if (mStoreBannerLayout.getVisibility() == View.GONE) {
                                                mStoreBannerLayout.setVisibility(View.VISIBLE);
                                                m_view.invalidate();

                                            }
                                        } else {
                                            if (mStoreBannerLayout.getVisibility() == View.VISIBLE) {
                                                mStoreBannerLayout.setVisibility(View.GONE);
                                                m_view.invalidate();

                                            }
                                        }

                                    }
                                },
                                true
                        );
    }

    /**
     * Records nothing when the category has no product list yet. Otherwise the associated list id
     * is preferred and the curated id is used only when it is null; for example a list with
     * associated id "b" and curated id "a" is logged through a lookup of "b".
     */
    private void addCatalogCategoryEnteredEvent( ReaderStoreUiStorePageFeatureCategory category, String entryMethod ){

        if( category.getProductList() != null )
        {
            if( category.getProductList().associatedProductListId != null ) {
                addCatalogCategoryEnteredEvent(
                        category.getProductList().associatedProductListId,
                        entryMethod
                );
            }
            else {
                addCatalogCategoryEnteredEvent(
                        category.getProductList().curatedProductListId,
                        entryMethod
                );
            }
        }

    }

    /**
     * Builds the event straight from the category's own product list, with no backend lookup. The
     * free flag becomes "Y" or "N", and a list without a curated id sends null instead of list
     * details; without a product list nothing is recorded.
     */
    private void addCatalogCategoryEnteredEvent( ReaderStoreUiStorePageFullCategory category, String entryMethod )
    {
        if( category.getProductList() != null )
        {
            String is_free_category = "N";
            if( category.getProductList().isFreeCategory ){
                is_free_category = "Y";
            }

            AnalyticsCollector.AnalyticsCuratedProductList analyticsCuratedProductList = null;

            if( category.getProductList().curatedProductListId != null )
            {
                analyticsCuratedProductList = new AnalyticsCollector.AnalyticsCuratedProductList(
                        category.getProductList().curatedProductListId,
                        category.getProductList().name,
                        is_free_category
                );
            }

            ((ReaderStoreUiMainActivity) m_context).getAnalyticsCollector().addCatalogCategoryEnteredEvent(
                    entryMethod,
                    analyticsCuratedProductList
            );
        }
    }

    /**
     * The event is built from the lookup result, not from the caller's category. isFreeCategory is
     * sent as "Y" or "N". If the list has no curated id, the event carries null instead of list
     * details. A refused lookup records nothing.
     */
    private void addCatalogCategoryEnteredEvent( String productListId, final String entryMethod )
    {
        ((ReaderStoreUiMainActivity)m_context).getReaderStoreUiBackEnd().getProductListById(
                productListId,
                new ReaderStoreUiBackEnd.GetProductListByIdResultCallback() {
                    @Override
                    public void call(UnityInteropError error, final ReaderStoreUiBackEndDataType.RDProductList productList) {
                        if( error != null || productList == null ){
                            Log.e("StoreFragment", "Failed to getProductListById");
                            return;
                        }
                        String is_free_category = "N";
                        if( productList.isFreeCategory ){
                            is_free_category = "Y";
                        }

                        AnalyticsCollector.AnalyticsCuratedProductList analyticsCuratedProductList = null;

                        if( productList.curatedProductListId != null )
                        {
                            analyticsCuratedProductList = new AnalyticsCollector.AnalyticsCuratedProductList(
                                    productList.curatedProductListId,
                                    productList.name,
                                    is_free_category
                            );
                        }

                        ((ReaderStoreUiMainActivity)m_context).getAnalyticsCollector().addCatalogCategoryEnteredEvent(
                                entryMethod,
                                analyticsCuratedProductList
                        );
                    }
                },
                true
        );
    }

}
