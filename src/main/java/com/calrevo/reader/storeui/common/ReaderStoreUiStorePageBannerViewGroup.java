/*
 * Shows a store banner carousel: a single switcher child, sized from screen metrics and dimension
 * resources, whose pages come from a ReaderStoreUiStorePageBannerViewAdapter. createView registers
 * for the back end's displayed marketing slot collection. Each collection, posted to the UI
 * thread, rebuilds the page indicators and replaces the adapter, keeping the banner hidden behind
 * a progress bar until the adapter reports that every slot image has loaded. Pages change through
 * a java.util.Timer slide show, indicator taps and horizontal swipes, all ending in moveToPage,
 * which wraps the index and restarts the timer. A tap opens a product detail dialog; destoryView
 * releases the adapter and the registration.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.calrevo.reader.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As the ViewFactory it supplies, through makeView, the ImageViews the switcher flips between.
 */
public class ReaderStoreUiStorePageBannerViewGroup extends ViewGroup implements ViewSwitcher.ViewFactory
{
    private Context m_context;
    private ReaderStoreUiStorePageBannerViewSwitcher m_view_switcher;
    
    /**
     * Handle of the collection registration made in createView; destoryView unregisters with it
     * and clears it on success.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle m_marketing_slot_notification_handle;
    
    private boolean m_enable_slide_show = true;
    /**
     * Non-null exactly while a slide show runs; start_slide_show relies on that to keep a single
     * timer.
     */
    private Timer m_slide_show_timer;
    
    /**
     * Used only for slide show ticks, so stop_slide_show can drop every pending tick without
     * touching work posted to mHandler.
     */
    private final Handler m_timer_handler = new Handler();
    
    /**
     * Both in milliseconds: the first automatic advance comes 5 s after start, then one every 5 s.
     */
    private final int SLIDE_SHOW_DELAY = 5000;
    private final int SLIDE_SHOW_PERIOD = 5000;
    
    /**
     * Index of the indicator drawn full; it must stay below m_banner_indicators.length because
     * updateIndicator uses it to clear the old indicator.
     */
    private int m_banner_page_index = 0;
    /**
     * One indicator per slot, in slot order, rebuilt on each collection change; null before the
     * first collection arrives.
     */
    private ImageView m_banner_indicators[] = null;
    private ProgressBar m_banner_progressbar;
    
    /**
     * Carries collection-change work onto the UI thread, apart from the timer's handler.
     */
    private Handler mHandler = new Handler();
    
    private ReaderStoreUiStorePageVerticalScrollView m_scroll_view;

    /**
     * Banner container found in the page layout; hidden while a collection loads, and
     * onScrollChanged acts only while it is visible.
     */
    private View m_view;

    public ReaderStoreUiStorePageBannerViewGroup(Context context)
    {
        super(context);
        
        init(context);
    }
    
    public ReaderStoreUiStorePageBannerViewGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init(context, attrs);
    }
    
    /**
     * The timer thread must not touch views, so each tick is posted to m_timer_handler and
     * advances the page on the UI thread; moveToPage wraps past the last page back to 0.
     */
    private void start_slide_show()
    {
        if (m_slide_show_timer == null && m_enable_slide_show)
        {
            m_slide_show_timer = new Timer();
            m_slide_show_timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        m_timer_handler.post(new Runnable() {
                            public void run()
                            {
                                moveToPage(getViewSwitcher().getSelection() + 1);
                            }
                        });
                    }
                }, SLIDE_SHOW_DELAY, SLIDE_SHOW_PERIOD);
        }
    }
    
    /**
     * Does nothing when no timer is running, so it can be called repeatedly.
     */
    private void stop_slide_show()
    {
        if (m_slide_show_timer != null)
        {
            // Cancelling does not remove a tick already posted to m_timer_handler, so pending
            // ticks are removed from the handler as well.
            m_slide_show_timer.cancel();
            m_slide_show_timer = null;
            m_timer_handler.removeCallbacksAndMessages(null);
        }
    }
    
    private void init(Context context)
    {
        m_context = context;
        
        m_view_switcher = new ReaderStoreUiStorePageBannerViewSwitcher(context);
        
        // Setting the factory makes the switcher build its child views through makeView.
        m_view_switcher.setFactory(this);
        
        // No animations at first, so the initial image changes show without a slide; moveToPage
        // sets animations for each move.
        m_view_switcher.setInAnimation(null);
        m_view_switcher.setOutAnimation(null);
        
        addView(m_view_switcher);
    }
    
    private void init(Context context, AttributeSet attrs)
    {
        // The attribute set is not read.
        init(context);
    }
    
    private void moveToPage(int position)
    {
        // The adapter is only set once the marketing slot collection has arrived
        if (getViewSwitcher().getAdapter() != null && getViewSwitcher().getAdapter().getCount() != 0)
        {
            // The comparison uses the unwrapped position, so with one page a swipe to position 1
            // passes it and wraps back to 0.
            int old_position = getViewSwitcher().getSelection();
            
            if (old_position != position)
            {
                // Stopped here and restarted at the end, so the next automatic advance comes a
                // full period after this move.
                stop_slide_show();
                
                // Moving forward slides the new page in from the right, moving backward from the
                // left.
                if (old_position < position)
                {
                    getViewSwitcher().setInAnimation(AnimationUtils.loadAnimation(m_context, R.anim.slide_in_right));
                    getViewSwitcher().setOutAnimation(AnimationUtils.loadAnimation(m_context, R.anim.slide_out_left));
                }
                else
                {
                    getViewSwitcher().setInAnimation(AnimationUtils.loadAnimation(m_context, R.anim.slide_in_left));
                    getViewSwitcher().setOutAnimation(AnimationUtils.loadAnimation(m_context, R.anim.slide_out_right));
                }
                
                // Adding the count first keeps a backward move from page 0 non-negative. With 3
                // pages, -1 gives (3 - 1) % 3 = 2 and 3 gives 6 % 3 = 0; only positions from minus
                // the count upward map into range.
                int new_position = (getViewSwitcher().getAdapter().getCount() + position) % getViewSwitcher().getAdapter().getCount();
                
                getViewSwitcher().setSelection(new_position);
                
                updateIndicator(new_position);
                
                start_slide_show();
            }
        }
    }
    
    // This function need to be called when content pane load the view from main_view to its view.
    public void createView(final View main_view)
    {
        // Register the display marketing slot collection notification
        m_marketing_slot_notification_handle = ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().registerDisplayMarketingSlotCollectionChangedNotification(
            new ReaderStoreUiBackEnd.OperationResultCallback() {
                @Override
                public void call(UnityInteropError err) {
                    // A failed registration is only logged and not retried.
                    if (err != null)
                    {
                        Log.e("StoreFragment", "Failed to registerDisplayMarketingSlotCollectionChangedNotification");
                    }
                }
            },
            new ReaderStoreUiBackEnd.DisplayCollectionChangedNotificationCallback() {
                @Override
                public void call(final List<String> marketing_slot_collection)
                {
                    // All view work for a new collection is posted so it runs on the thread that
                    // created mHandler.
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            // The views are looked up in main_view on every collection change
                            // rather than kept from createView.
                            m_view = main_view.findViewById(R.id.store_banner_viewgroup);
                            
                            m_view.setVisibility(View.INVISIBLE);
                            
                            m_banner_progressbar = (ProgressBar)main_view.findViewById(R.id.store_page_banner_progress_bar);
                            m_banner_progressbar.setVisibility(View.VISIBLE);
                            
                            // Stopped before the old adapter is released, so no tick moves a page
                            // while the adapter is swapped.
                            stop_slide_show();
                            
                            if (m_view_switcher.getAdapter() != null)
                            {
                                // Invalidates and unregisters every slot of the old adapter, so
                                // its late slot notifications are ignored.
                                m_view_switcher.getAdapter().cleanUp();
                            }
                            
                            m_view_switcher.setImageResource(R.drawable.banner_spaceholder);
                            
                            LinearLayout indicator_layout_group = (LinearLayout)main_view.findViewById(R.id.banner_indicator_layout);
                            indicator_layout_group.setVisibility(View.INVISIBLE);
                            
                            indicator_layout_group.removeAllViews();
                            
                            // Keeps the previous page index only while it fits the new collection,
                            // since it indexes the new indicator array; for example 2 with a new
                            // size of 2 resets to 0.
                            if (m_banner_page_index >= marketing_slot_collection.size())
                            {
                                m_banner_page_index = 0;
                            }
                            
                            m_banner_indicators = new ImageView[marketing_slot_collection.size()];
                            
                            for (int page_index = 0; page_index < marketing_slot_collection.size(); ++page_index)
                            {
                                LayoutInflater layout_inflater = LayoutInflater.from(m_context);
                                
                                View banner_indicator_view = layout_inflater.inflate(R.layout.store_banner_indicator, null);
                                
                                // Only the button inside each inflated layout is kept; its array
                                // index is the page it selects.
                                m_banner_indicators[page_index] = (ImageView)(banner_indicator_view.findViewById(R.id.banner_indicator_button));
                                
                                if (m_banner_page_index == page_index)
                                {
                                    m_banner_indicators[page_index].setBackgroundResource(R.drawable.store_page_banner_indicator_full);
                                }
                                
                                // The listener finds its page by identity in the current array
                                // rather than capturing page_index.
                                m_banner_indicators[page_index].setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        for (int index = 0; index < m_banner_indicators.length; ++index)
                                        {
                                            if (m_banner_indicators[index] == v)
                                            {
                                                moveToPage(index);
                                                
                                                break;
                                            }
                                        }
                                    }});
                                
                                indicator_layout_group.addView(banner_indicator_view);
                            }

                            // A new adapter for every collection; its constructor starts
                            // registering the slot notifications.
                            setAdapter(new ReaderStoreUiStorePageBannerViewAdapter(m_context, marketing_slot_collection));

                            // The adapter checks this listener only when its last slot finishes
                            // loading.
                            m_view_switcher.getAdapter().setFinishedLoadingListener(
                                    new ReaderStoreUiStorePageBannerViewAdapter.FinishLoadingListener()
                                    {
                                        @Override
                                        public void onFinishLoading()
                                        {
                                            // Runs once all slot images have loaded: it reveals
                                            // the banner and indicators, hides the progress bar
                                            // and starts from page 0.
                                            m_view.setVisibility(View.VISIBLE);
                                            
                                            View view = main_view.findViewById(R.id.banner_indicator_layout);
                                            view.setVisibility(View.VISIBLE);
                                            
                                            m_banner_progressbar.setVisibility(View.GONE);
                                            
                                            getViewSwitcher().setSelection(0);
                                            
                                            // Besides filling indicator 0, this clears whichever
                                            // indicator was full before.
                                            updateIndicator(0);
                                            
                                            start_slide_show();
                                        }
                                    });
                        }});
                }
            }, false);
            
        m_banner_page_index = 0;
        
        // A tap on the banner, delivered through performClick by the touch listener below, looks
        // up the selected page's product and opens its detail dialog.
        getViewSwitcher().setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {    
                    String product_id = getViewSwitcher().getSelectionProductID();
                    
                    // Nothing happens while no product id is available for the selected page.
                    if (product_id != null)
                    {
                        ((ReaderStoreUiMainActivity) m_context)
                            .getReaderStoreUiBackEnd()
                            .getProductById(product_id, new ReaderStoreUiBackEnd.GetProductByIdResultCallback()
                            {
                                @Override
                                public void call(UnityInteropError err, ReaderStoreUiBackEndDataType.RDProduct product)
                                {
                                    if (err != null)
                                    {
                                        Log.e("StoreFragment", "Failed to call getProductById");
                                    }
                                    else
                                    {
                                        // The slide show pauses while the dialog is set up and
                                        // restarts below, even if no dialog was added.
                                        stop_slide_show();
                                        
                                        // Only show the product detail dialog if it is not shown yet
                                        if (((Activity) m_context).getFragmentManager().findFragmentByTag("ProductDetail") == null)
                                        {
                                            final ProductDetailDialogFragment dialog = new ProductDetailDialogFragment();
                                            
                                            // A product without a book id opens nothing.
                                            if (product.bookId != null)
                                            {
                                                // The commit is executed at once, so a second
                                                // product result finds the ProductDetail tag and
                                                // adds no second dialog.
                                                dialog.setBookId(product.bookId);
                                                dialog.mActionSource = "Store Banner";
                                                dialog.mPopupActionSource = "Store Banner";
                                                
                                                ((Activity) m_context).getFragmentManager().beginTransaction().add(dialog, "ProductDetail").commit();
                                                ((Activity) m_context).getFragmentManager().executePendingTransactions();
                                            }
                                        }
                                        
                                        start_slide_show();
                                    }
                                }}, true);
                    }
                }}
        );
        
        // Turns horizontal drags into page moves and near-still taps into clicks, using only the x
        // coordinates of down and up.
        getViewSwitcher().setOnTouchListener(
            new OnTouchListener()
            {
                // Both in pixels, not dp.
                final static int CLICK_DISTANCE = 10;
                final static int SWIPE_DISTANCE = 100;
                int m_down_x, m_up_x;
                
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Down and up events are consumed; all other actions return false.
                    boolean handled = true;
                    
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {    
                        m_down_x = (int) event.getX();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {    
                        m_up_x = (int) event.getX();
                        
                        // Example: down at 300 and up at 150 is a 150 px move to the left, more
                        // than 100, so the next page shows; a move between 10 and 100 px does
                        // nothing.
                        if ((m_up_x - m_down_x) > SWIPE_DISTANCE)
                        {
                            // left to right
                            moveToPage(getViewSwitcher().getSelection() - 1);
                        }
                        else if ((m_down_x - m_up_x) > SWIPE_DISTANCE)
                        {
                            // right to left
                            moveToPage(getViewSwitcher().getSelection() + 1);
                        }
                        else if (Math.abs(m_up_x - m_down_x) < CLICK_DISTANCE)
                        {
                            // Only a tap that moved less than 10 px becomes a click, which runs
                            // the click listener above.
                            v.performClick();
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    
                    return handled;
                }}
        );
        
        m_scroll_view = (ReaderStoreUiStorePageVerticalScrollView)main_view.findViewById(R.id.layout_store_scrollview);
    }
    
    /**
     * A negative index is shifted by one length, so -1 with 3 indicators becomes 2, and the modulo
     * maps 3 to 0. m_banner_indicators must be non-null; moveToPage calls this only once an
     * adapter exists, and createView sets the adapter after building the array.
     */
    private void updateIndicator(int index)
    {
        if (m_banner_indicators.length > 0)
        {
            if (index < 0)
            {
                index = index + m_banner_indicators.length;
            }
            
            m_banner_indicators[m_banner_page_index].setBackgroundResource(R.drawable.store_page_banner_indicator_empty);
            
            m_banner_page_index = index % m_banner_indicators.length;
            
            m_banner_indicators[m_banner_page_index].setBackgroundResource(R.drawable.store_page_banner_indicator_full);
        }
    }

    public void setAdapter(BaseAdapter adapter)
    {
        // Any adapter that is not a ReaderStoreUiStorePageBannerViewAdapter fails this cast with a
        // ClassCastException.
        m_view_switcher.setAdapter((ReaderStoreUiStorePageBannerViewAdapter)adapter);
    }
    
    /**
     * Each view the switcher asks for starts white with the placeholder image, cropped to fill the
     * switcher.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(m_context);
        
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        
        i.setBackgroundColor(Color.WHITE);
        
        i.setImageResource(R.drawable.banner_spaceholder);
        
        return i;
    }   
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the top padding and getLayoutHeight set the child's vertical span; the width is the
        // full r minus l.
        final int height = b - t;

        int y = getPaddingTop();

        final View child = getChildAt(0);

        int h = getLayoutHeight();
        int bottomY = y + h;

        child.layout(0, y, r - l, bottomY);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Only child 0, the switcher added in init, is measured.
        final View child = getChildAt(0);
        int h = getLayoutHeight();
        
        // The child gets an exact height of top padding plus the computed banner height.
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(
                getPaddingTop() + h, MeasureSpec.EXACTLY);

        measureChild(child, widthMeasureSpec, childHeightSpec);
        
        // The width is whatever the parent offers; the height is both paddings plus the child's
        // measured height.
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                getPaddingTop() + getPaddingBottom()
                        + child.getMeasuredHeight());
        
        // The switcher gets the computed height without padding.
        m_view_switcher.setHeight(h);
    }
    
    /**
     * Computes the banner height in pixels from the display size and dimension resources. Example:
     * a 1000 by 500 picture on a 1080 by 1920 display has picture ratio 2 and display ratio
     * 0.5625, so the else branch gives min(500, 1080 / 2 = 540) = 500, then capped by the
     * available height.
     */
    public int getLayoutHeight()
    {
        Display display = ((WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
        
        DisplayMetrics outMetrics = new DisplayMetrics ();
        
        display.getMetrics(outMetrics);
        
        float display_height = outMetrics.heightPixels;
        float display_width = outMetrics.widthPixels;
        
        float picture_width = m_context.getResources().getDimensionPixelSize(R.dimen.banner_image_width);
        float picture_height = m_context.getResources().getDimensionPixelSize(R.dimen.banner_image_height);
        
        float picture_ratio = picture_width / picture_height;
        float display_ratio = display_width / display_height;
        
        // Height taken by the top bar, its top margin, one store item row and the header bar, none
        // of which the banner may use.
        float reduction_height = m_context.getResources().getDimensionPixelSize(R.dimen.topbar_eyes_h)
                + m_context.getResources().getDimensionPixelSize(R.dimen.topbar_margin_top)
                + m_context.getResources().getDimensionPixelSize(R.dimen.store_item_height)
                + m_context.getResources().getDimensionPixelSize(R.dimen.header_bar_height);
        
        float available_height = display_height - reduction_height;
        
        float layout_height;
        
        // A display wider in proportion than the picture is limited by height; a narrower one is
        // limited by the width it gives the picture.
        if (display_ratio > picture_ratio)
        {
            // to make sure the height of the picture could be shown in the layout_height
            layout_height = Math.min(picture_height, available_height);
        }
        else
        {
            // to make sure the width of the picture could be shown in the layout_height
            layout_height = Math.min(picture_height, display_width / picture_ratio);
        }
        
        // This final cap keeps the banner within available_height in both branches.
        layout_height = Math.min(layout_height, available_height);
        
        // Rounded down so the banner never exceeds the computed height.
        return (int) Math.floor(layout_height);
    }
    
    public ReaderStoreUiStorePageBannerViewSwitcher getViewSwitcher()
    {
        return m_view_switcher;
    }
    
    /**
     * Releases the current adapter's slot registrations, then the collection registration; the
     * slide show timer is stopped by onDetachedFromWindow.
     */
    public void destoryView()
    {
        if (m_view_switcher.getAdapter() != null)
        {
            m_view_switcher.getAdapter().cleanUp();
        }
        
        if (m_marketing_slot_notification_handle != null)
        {
            // Unregister the display marketing slot collection notification
            ((ReaderStoreUiMainActivity) m_context).getReaderStoreUiBackEnd().unregisterDisplayMarketingSlotCollectionChangedNotification(
                new ReaderStoreUiBackEnd.OperationResultCallback() {
                    @Override
                    public void call(UnityInteropError err) {
                        if (err != null)
                        {
                            Log.e("StoreFragment", "Failed to unregisterDisplayMarketingSlotCollectionChangedNotification");
                        }
                        else
                        {
                            // Cleared only on success, so after a failed unregister the handle is
                            // still there for a later call.
                            m_marketing_slot_notification_handle = null;
                        }
                    }
                },
                m_marketing_slot_notification_handle, false);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Cancels the timer so no ticks fire for a detached view.
        stop_slide_show();
        super.onDetachedFromWindow();
    }
    
    /**
     * Starts the slide show while any part of the banner is on screen and stops it once the banner
     * is scrolled fully out. start_slide_show ignores calls while a timer runs, so frequent scroll
     * events keep a single timer.
     */
    public void onScrollChanged()
    {
        // Nothing happens while the banner is hidden for loading, so scrolling cannot start the
        // slide show before the images are in.
        if (m_view != null && m_view.getVisibility() == View.VISIBLE)
        {
            Rect scroll_bounds = new Rect();
            m_scroll_view.getHitRect(scroll_bounds);
            if (getLocalVisibleRect(scroll_bounds))
            {
                start_slide_show();
            } 
            else
            {
                // NOT within the visible area
                stop_slide_show();
            }
        }
    }
}
