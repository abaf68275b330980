package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * One row of cells, scrolled horizontally by touch. Every adapter item is a direct child, laid
 * out left to right in item order. A tap on a cell that does not consume it itself is passed to
 * the OnItemClickListener with the cell's position.
 */
public class ReaderStoreUiStorePageHorizontalListView extends AdapterView<ListAdapter>
{
    private ListAdapter m_adapter;
    
    /**
     * Set when the cells must be taken again from the adapter, on setAdapter and on every change
     * the adapter reports.
     */
    private boolean m_data_changed = false;
    
    private final DataSetObserver m_data_set_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            m_data_changed = true;
            requestLayout();
            invalidate();
        }
        
        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    
    /**
     * View type of each child, by position, as the adapter gave it when the child was made.
     */
    private ArrayList<Integer> m_cell_view_types = new ArrayList<Integer>();
    
    private int m_content_width = 0;
    
    private OverScroller m_scroller;
    private VelocityTracker m_velocity_tracker;
    private int m_touch_slop;
    private int m_min_fling_velocity;
    private int m_max_fling_velocity;
    private float m_down_x;
    private float m_last_x;
    private boolean m_is_dragging = false;
    
    public ReaderStoreUiStorePageHorizontalListView(Context context)
    {
        super(context);
        
        init(context);
    }
    
    public ReaderStoreUiStorePageHorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init(context);
    }
    
    public ReaderStoreUiStorePageHorizontalListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        init(context);
    }
    
    private void init(Context context)
    {
        m_scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        m_touch_slop = configuration.getScaledTouchSlop();
        m_min_fling_velocity = configuration.getScaledMinimumFlingVelocity();
        m_max_fling_velocity = configuration.getScaledMaximumFlingVelocity();
        setHorizontalScrollBarEnabled(true);
        setWillNotDraw(false);
    }
    
    @Override
    public ListAdapter getAdapter()
    {
        return m_adapter;
    }
    
    /**
     * The cells of the previous adapter are dropped, not offered to the new one.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (m_adapter != null)
        {
            m_adapter.unregisterDataSetObserver(m_data_set_observer);
        }
        
        m_adapter = adapter;
        
        if (m_adapter != null)
        {
            m_adapter.registerDataSetObserver(m_data_set_observer);
        }
        
        removeAllViewsInLayout();
        m_cell_view_types.clear();
        m_data_changed = true;
        requestLayout();
        invalidate();
    }
    
    @Override
    public View getSelectedView()
    {
        return null;
    }
    
    /**
     * Scrolls the row so that the cell at position starts at the left edge, as far as the row
     * reaches.
     */
    @Override
    public void setSelection(int position)
    {
        if (position >= 0 && position < getChildCount())
        {
            scrollToX(getChildAt(position).getLeft() - getPaddingLeft());
        }
    }
    
    /**
     * Takes one cell per item from the adapter. The current cells are handed back to getView as
     * convertViews, each only for an item of its own view type.
     */
    private void fillCells()
    {
        m_data_changed = false;
        
        SparseArray<ArrayList<View>> recycled_cells = new SparseArray<ArrayList<View>>();
        for (int i = 0; i < getChildCount(); i++)
        {
            int type = m_cell_view_types.get(i);
            if (type != ITEM_VIEW_TYPE_IGNORE)
            {
                if (recycled_cells.get(type) == null)
                {
                    recycled_cells.put(type, new ArrayList<View>());
                }
                recycled_cells.get(type).add(getChildAt(i));
            }
        }
        
        removeAllViewsInLayout();
        m_cell_view_types.clear();
        
        int count = (m_adapter == null) ? 0 : m_adapter.getCount();
        for (int position = 0; position < count; position++)
        {
            int type = m_adapter.getItemViewType(position);
            View convert_view = null;
            ArrayList<View> same_type_cells = recycled_cells.get(type);
            if (same_type_cells != null && !same_type_cells.isEmpty())
            {
                convert_view = same_type_cells.remove(same_type_cells.size() - 1);
            }
            
            View cell = m_adapter.getView(position, convert_view, this);
            LayoutParams params = cell.getLayoutParams();
            if (params == null)
            {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(cell, -1, params, true);
            m_cell_view_types.add(type);
        }
    }
    
    /**
     * The row is as high as its highest cell unless the parent fixes the height. Each cell takes
     * the width it asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_data_changed)
        {
            fillCells();
        }
        
        int vertical_padding = getPaddingTop() + getPaddingBottom();
        int content_width = getPaddingLeft() + getPaddingRight();
        int content_height = 0;
        
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            int child_width_spec = (params.width >= 0)
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), params.width);
            int child_height_spec = getChildMeasureSpec(heightMeasureSpec, vertical_padding, params.height);
            child.measure(child_width_spec, child_height_spec);
            
            content_width += child.getMeasuredWidth();
            content_height = Math.max(content_height, child.getMeasuredHeight());
        }
        
        setMeasuredDimension(resolveSize(content_width, widthMeasureSpec),
                resolveSize(content_height + vertical_padding, heightMeasureSpec));
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        
        m_content_width = x + getPaddingRight();
        
        // A shorter row than before may leave the view scrolled past its end.
        scrollToX(getScrollX());
    }
    
    private int getMaxScrollX()
    {
        return Math.max(0, m_content_width - getWidth());
    }
    
    private void scrollToX(int x)
    {
        scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
    }
    
    @Override
    protected int computeHorizontalScrollRange()
    {
        return m_content_width;
    }
    
    @Override
    public void computeScroll()
    {
        if (m_scroller.computeScrollOffset())
        {
            scrollToX(m_scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }
    
    /**
     * Takes the touch from the cells once it has moved further than the touch slop sideways, and
     * at once when the row is still flinging.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_is_dragging = false;
                break;
        }
        
        return m_is_dragging;
    }
    
    /**
     * A touch that stops a fling drags the row on at once.
     */
    private void startTouch(float x)
    {
        m_down_x = x;
        m_last_x = x;
        m_is_dragging = !m_scroller.isFinished();
        m_scroller.forceFinished(true);
    }
    
    private void startDragIfMoved(float x)
    {
        if (!m_is_dragging && Math.abs(x - m_down_x) > m_touch_slop)
        {
            m_is_dragging = true;
            if (getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (m_velocity_tracker == null)
        {
            m_velocity_tracker = VelocityTracker.obtain();
        }
        m_velocity_tracker.addMovement(ev);
        
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!m_is_dragging)
                {
                    startTouch(ev.getX());
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getX());
                if (m_is_dragging)
                {
                    scrollToX(getScrollX() + (int) (m_last_x - ev.getX()));
                    m_last_x = ev.getX();
                }
                break;
                
            case MotionEvent.ACTION_UP:
                if (m_is_dragging)
                {
                    m_velocity_tracker.computeCurrentVelocity(1000, m_max_fling_velocity);
                    int velocity = (int) m_velocity_tracker.getXVelocity();
                    if (Math.abs(velocity) > m_min_fling_velocity)
                    {
                        m_scroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                else
                {
                    performItemClickAt(ev.getX() + getScrollX(), ev.getY() + getScrollY());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                m_is_dragging = false;
                m_velocity_tracker.recycle();
                m_velocity_tracker = null;
                break;
        }
        
        return true;
    }
    
    private void performItemClickAt(float x, float y)
    {
        for (int position = 0; position < getChildCount(); position++)
        {
            View child = getChildAt(position);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
            {
                performItemClick(child, position, m_adapter.getItemId(position));
                return;
            }
        }
    }
}
