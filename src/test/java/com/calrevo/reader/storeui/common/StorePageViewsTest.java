package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePageViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Cells 100 px wide; items 0 and 2 are of type 0, the others of type 1. */
    private class CellAdapter extends BaseAdapter {
        int count = 3;
        final List<String> convertViewsOfOtherType = new ArrayList<String>();
        public int getCount() { return count; }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return position % 2; }
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null && !convertView.getTag().equals(getItemViewType(position))) {
                convertViewsOfOtherType.add(position + "");
            }
            View cell = new View(context);
            cell.setTag(getItemViewType(position));
            cell.setLayoutParams(new ViewGroup.LayoutParams(100, 50 + position));
            return cell;
        }
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void horizontalListLaysOutOneCellPerItemInARowAndPassesATapWithItsPosition() {
        ReaderStoreUiStorePageHorizontalListView list = new ReaderStoreUiStorePageHorizontalListView(context, null);
        CellAdapter adapter = new CellAdapter();
        list.setAdapter(adapter);
        final List<Integer> clicked = new ArrayList<Integer>();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                clicked.add(position);
            }
        });

        layOut(list, 250, 500);

        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(100 * i, list.getChildAt(i).getLeft());
            assertEquals(0, list.getChildAt(i).getTop());
        }
        assertEquals(52, list.getMeasuredHeight());
        touch(list, MotionEvent.ACTION_DOWN, 150, 10);
        touch(list, MotionEvent.ACTION_UP, 150, 10);
        assertEquals(List.of(1), clicked);

        // a drag scrolls the row and is no tap; the row stops at its end
        touch(list, MotionEvent.ACTION_DOWN, 200, 10);
        touch(list, MotionEvent.ACTION_MOVE, 100, 10);
        touch(list, MotionEvent.ACTION_UP, 100, 10);
        assertEquals(50, list.getScrollX());
        assertEquals(List.of(1), clicked);
    }

    @Test
    public void horizontalListTakesItsCellsAgainOnDataChangeReusingOnlyCellsOfTheSameType() {
        ReaderStoreUiStorePageHorizontalListView list = new ReaderStoreUiStorePageHorizontalListView(context, null);
        CellAdapter adapter = new CellAdapter();
        list.setAdapter(adapter);
        layOut(list, 250, 500);
        View firstCell = list.getChildAt(0);

        adapter.count = 5;
        adapter.notifyDataSetChanged();
        layOut(list, 250, 500);

        assertEquals(5, list.getChildCount());
        assertEquals(400, list.getChildAt(4).getLeft());
        assertEquals(List.of(), adapter.convertViewsOfOtherType);
        assertNull(firstCell.getParent());
    }

    @Test
    public void verticalScrollViewTellsItsListenerNewAndOldScrollPositions() {
        ReaderStoreUiStorePageVerticalScrollView scrollView = new ReaderStoreUiStorePageVerticalScrollView(context, null);
        View content = new View(context);
        content.setMinimumHeight(1000);
        scrollView.addView(content);
        final List<Object> reported = new ArrayList<Object>();
        scrollView.setScrollViewListener(new ReaderStoreUiStorePageVerticalScrollView.ScrollViewListener() {
            public void onScrollChanged(ReaderStoreUiStorePageVerticalScrollView view, int x, int y, int oldx, int oldy) {
                reported.add(view);
                reported.add(List.of(x, y, oldx, oldy));
            }
        });
        layOut(scrollView, 100, 200);

        scrollView.scrollTo(0, 300);
        scrollView.scrollTo(0, 120);

        assertEquals(List.of(scrollView, List.of(0, 300, 0, 0), scrollView, List.of(0, 120, 0, 300)), reported);
    }

    @Test
    public void fontCacheGivesNullForAFontTheAssetsDoNotHold() {
        assertNull(ReaderStoreUiStorePageFontCache.get("no-such-font.ttf", context));
    }
}
