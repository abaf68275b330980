/*
 * Runs the reader app end to end under Robolectric: each test starts ReaderStoreUiMainActivity
 * through ReaderStart with a ReaderStoreScene that answers from the sample catalogue file, which
 * an Edit may change first. The click, touch and drag helpers feed input and then call
 * ReaderStart.settle, so queued work and the scene's answers land before any assertion. Tests then
 * read the visible texts recursively, the fragment tagged ProductDetail, the view switcher's shown
 * child, popup windows from ReaderStart.windows, and what the scene received, and they check the
 * count that scene.notify returns. stop clears the Unity scene after every test.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import com.calrevo.snappviewerx.SnappLauncher;
import com.calrevo.snappviewerx.SnappViewerX;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import scene.ReaderStoreScene;

/** The store page, category page, product detail and bookshelf, from the reader app's start with the sample catalogue. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndBookshelfTest {
    /**
     * Set by start(); every lookup helper reads it, so each test must call start first.
     */
    private ReaderStoreUiMainActivity mActivity;

    /**
     * Lets a test change the parsed catalogue before the scene is built from it.
     */
    private interface Edit {
        void apply(JSONObject data) throws JSONException;
    }

    @After
    public void stop() {
        // The scene is set statically on UnityPlayer; clearing it keeps one test's scene from
        // answering the next test.
        UnityPlayer.setScene(null);
    }

    /** The sample catalogue with the test's changes, answered by the scene. */
    private static ReaderStoreScene scene(Edit edit) throws Exception {
        // Each call parses the file again, so one test's edits never carry over into another
        // scene.
        JSONObject data = catalogue();
        edit.apply(data);
        return ReaderStartTest.scene(data);
    }

    private static JSONObject catalogue() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(ReaderStoreScene.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
    }

    /** The book with its sample installed from the given files by the given engine. */
    private static JSONObject installSample(JSONObject data, String bookId, String engine, String path) throws JSONException {
        // put changes latestSampleRevision itself; a copy made from its text then becomes
        // installedSampleRevision. The user data path is the book path plus "-user", so
        // "/books/fox" gives "/books/fox-user", as the Snapp test checks.
        JSONObject book = data.getJSONObject("books").getJSONObject(bookId);
        JSONObject sample = book.getJSONObject("latestSampleRevision").put("mediaState", 5)
                .put("bookVariantBookEngineString", engine).put("unzippedFileLocation", path).put("personalizationFileLocation", path + "-user");
        return book.put("installedSampleRevision", new JSONObject(sample.toString()));
    }

    private void start(ReaderStoreScene scene) throws Exception {
        mActivity = ReaderStart.start(scene).get();
    }

    /** Taps a view as a user does: Unity answers what the tap asks for in a later frame, after the tap's own work. */
    private static void click(View view) throws Exception {
        // A work-queue job blocks on the latch until performClick returns, so what the tap asks of
        // Unity is answered only after the tap's own work. The finally releases the latch even if
        // the click throws, since the queue would otherwise stay held.
        final CountDownLatch tapped = new CountDownLatch(1);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                try {
                    tapped.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            view.performClick();
        } finally {
            tapped.countDown();
        }
        ReaderStart.settle();
    }

    private static void touch(View view, float x, float y) throws Exception {
        // Down and up share one timestamp, so the gesture reads as a tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ReaderStart.settle();
    }

    /** Drags a view sideways from one point to another, as a finger does to scroll. */
    private static void drag(View view, float fromX, float toX, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Each step holds an action code, stored as a float and cast back, and an x position. In
        // the scroll test the finger moves from 5 px to 65 px left of the cell's right edge, a 60
        // px drag, so the row scrolls by 60.
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], step[1], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ReaderStart.settle();
    }

    /**
     * Collects texts depth first in child order. A view that is not VISIBLE hides its whole
     * subtree, and empty TextViews are left out. Buttons are TextViews, so their labels are
     * included.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private View storeRow(int index) {
        // Store rows are the children of category_vert_layout, in the order the lists arrived.
        return ((ViewGroup) mActivity.findViewById(R.id.category_vert_layout)).getChildAt(index);
    }

    /** Taps the cell at position of a store row (0 is the padding before the first book). */
    private void tapStoreCell(int row, int position) throws Exception {
        // Taps at the cell's horizontal centre in the list's coordinates and halfway down its
        // height; both positions are integer division.
        ViewGroup list = (ViewGroup) storeRow(row).findViewById(R.id.store_category_listview);
        View cell = list.getChildAt(position);
        touch(list, (cell.getLeft() + cell.getRight()) / 2, cell.getHeight() / 2);
    }

    private ProductDetailDialogFragment productDetail() {
        // Null until a product detail has been opened.
        return (ProductDetailDialogFragment) mActivity.getFragmentManager().findFragmentByTag("ProductDetail");
    }

    private ProgressBarButton detailButton(int id) {
        // Requires an open product detail, since productDetail() returns null otherwise.
        return (ProgressBarButton) productDetail().getView().findViewById(id);
    }

    private int displayedView() {
        // 0 while the store shows and 1 while a Unity book is read, as the reading tests assert.
        return ((ViewSwitcher) mActivity.findViewById(R.id.store_ui_main_unity_view_switcher)).getDisplayedChild();
    }

    /** The button with this text in a window over the activity (a popup). */
    private static View windowButton(String text) {
        // Searches each window's touchable views in order; the first exact text match wins, and no
        // match fails the test.
        for (View window : ReaderStart.windows()) {
            for (View button : window.getTouchables()) {
                if (button instanceof TextView && ((TextView) button).getText().toString().equals(text)) {
                    return button;
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void storeRowsShowTheirListsProductsAndTheCategoryPageShowsAllOfThem() throws Exception {
        start(new ReaderStoreScene());
        assertEquals(Arrays.asList("Featured", "Moon Garden", "Little Red Train", "The Clever Fox", "More"), texts(storeRow(0)));
        assertEquals(Arrays.asList("Free Books", "The Clever Fox", "More"), texts(storeRow(1)));

        // A tap on the padding before the first book opens nothing, and the next tap still can.
        tapStoreCell(0, 0);
        assertNull(productDetail());
        assertFalse(mActivity.isPopupEnabled());

        // A drag over a book scrolls the row and opens nothing.
        ViewGroup list = (ViewGroup) storeRow(0).findViewById(R.id.store_category_listview);
        View cell = list.getChildAt(1);
        drag(list, cell.getRight() - 5, cell.getRight() - 65, cell.getHeight() / 2);
        // The 60 px drag leaves the row scrolled by exactly 60 px and opens no detail.
        assertEquals(60, list.getScrollX());
        assertNull(productDetail());

        click(storeRow(0).findViewById(R.id.store_more_item_image));
        View page = mActivity.findViewById(R.id.category_grid_view);
        // The category page shows the row's three books, and the container's first four texts are
        // the list name and those books.
        assertEquals(3, ((ViewGroup) page).getChildCount());
        assertEquals(Arrays.asList("Featured", "Moon Garden", "Little Red Train", "The Clever Fox"),
                texts(mActivity.findViewById(R.id.store_ui_main_container)).subList(0, 4));
    }

    @Test
    public void aCategoryOpensWhenItsListLookupIsRefused() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        start(scene);
        // Only the next lookup of this command is refused, after the store page has already
        // loaded.
        scene.refuseNext("getProductListById", "NOT_FOUND", "no list");
        click(storeRow(0).findViewById(R.id.enterCategoryButton));
        assertEquals(3, ((ViewGroup) mActivity.findViewById(R.id.category_grid_view)).getChildCount());
    }

    @Test
    public void aBannerTapOpensItsProduct() throws Exception {
        start(new ReaderStoreScene());
        ReaderStoreUiStorePageBannerViewGroup banner = (ReaderStoreUiStorePageBannerViewGroup) mActivity.findViewById(R.id.store_banner_viewgroup);
        // A tap at 20, 20 falls inside the banner's first shown view.
        touch(banner.getViewSwitcher(), 20, 20);
        assertEquals("The Clever Fox", ((TextView) productDetail().getView().findViewById(R.id.product_detail_dialog_book_name)).getText().toString());
    }

    @Test
    public void aCellOpensTheProductDetailWhoseDownloadIsSentAndWhoseProgressTheButtonsFollow() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        start(scene);
        tapStoreCell(0, 1);
        // Close, the title twice, the description, then the action button for a book with no
        // sample installed.
        assertEquals(Arrays.asList("Close", "Moon Garden", "Moon Garden", "Flowers that only open at night.", "Try Sample"), texts(productDetail().getView()));

        click(detailButton(R.id.product_detail_dialog_download_read_button));
        // received returns the JSON strings the scene got for a command, in order.
        JSONObject download = new JSONObject(scene.received("downloadBookRevision").get(0));
        assertEquals("book-moon", download.getString("bookId"));
        // The revision type is sent as its enum ordinal.
        assertEquals(ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION.ordinal(), download.getInt("type"));

        // The back end reports the download; its progress moves the detail's button and the cell's.
        JSONObject book = catalogue().getJSONObject("books").getJSONObject("book-moon");
        // The installing revision is copied from the latest sample with mediaState 3 and progress
        // 10; the progress notification then moves it to 40.
        book.put("installingSampleRevision", new JSONObject(book.getJSONObject("latestSampleRevision").put("mediaState", 3).put("downloadProgress", 10).toString()));
        assertEquals(2, scene.notify("BookChangedNotification", "book-moon", book));
        ReaderStart.settle();
        assertEquals(2, scene.notify("BookRevisionDownloadProgressChangedNotification", "book-moon-sample-1", 40));
        ReaderStart.settle();
        ProgressBarButton detailButton = detailButton(R.id.product_detail_dialog_download_read_button);
        ProgressBarButton cellButton = (ProgressBarButton) ((ViewGroup) storeRow(0).findViewById(R.id.store_category_listview)).getChildAt(1).findViewById(R.id.store_item_button);
        // While the download runs, both buttons read Pause and show the notified progress of 40
        // rather than 10.
        assertEquals("Pause", detailButton.getText().toString());
        assertEquals(40, detailButton.getProgressBar().getProgress());
        assertEquals(View.VISIBLE, cellButton.getVisibility());
        assertEquals("Pause", cellButton.getText().toString());
        assertEquals(40, cellButton.getProgressBar().getProgress());
    }

    @Test
    public void readingAUnityBookShowsTheUnityViewUntilTheBookExits() throws Exception {
        ReaderStoreScene scene = scene(new Edit() {
            public void apply(JSONObject data) throws JSONException {
                installSample(data, "book-moon", "quickbook", "/books/moon");
            }
        });
        start(scene);
        tapStoreCell(0, 1);
        // With a quickbook sample installed, the action button reads Open Sample.
        ProgressBarButton read = detailButton(R.id.product_detail_dialog_download_read_button);
        assertEquals("Open Sample", read.getText().toString());
        click(read);
        assertEquals("book-moon", new JSONObject(scene.received("startBookRevision").get(0)).getString("bookId"));
        // While a Unity book is read, the switcher shows the Unity view and the detail dialog is
        // hidden; the exit notification restores both.
        assertEquals(1, displayedView());
        assertFalse(productDetail().getDialog().isShowing());

        // Unity gives no reason for an ordinary exit.
        assertEquals(1, scene.notify("onExit", null, null));
        ReaderStart.settle();
        assertEquals(0, displayedView());
        assertTrue(productDetail().getDialog().isShowing());
    }

    @Test
    public void readingASnappBookStartsTheSnappViewerInStoreModeAndRecordsTheReadingTime() throws Exception {
        ReaderStoreScene scene = scene(new Edit() {
            public void apply(JSONObject data) throws JSONException {
                installSample(data, "book-fox", "snapp", "/books/fox");
            }
        });
        start(scene);
        tapStoreCell(1, 1);
        click(detailButton(R.id.product_detail_dialog_download_read_button));
        // A Snapp book starts SnappLauncher for a result, with its paths and engine from
        // installSample and store mode on; the store view stays shown.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(SnappLauncher.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("/books/fox", started.intent.getStringExtra("mgl__book_root_path"));
        assertEquals("snapp", started.intent.getStringExtra("book_engine_name"));
        assertEquals("/books/fox-user", started.intent.getStringExtra("mgl__book_user_data_path"));
        assertTrue(started.intent.getBooleanExtra("is_store_mode", false));
        assertEquals(0, displayedView());

        // The viewer reports the reader active, then a touch, then inactive: one reading record is written.
        SnappViewerX.sendUserIsActiveEvent(true);
        SnappViewerX.sendUserActivityEvent();
        SnappViewerX.sendUserIsActiveEvent(false);
        // The active, touch and inactive events together write one file to read_statistics in the
        // app's files directory.
        String[] records = new File(mActivity.getFilesDir(), "read_statistics").list();
        assertEquals(1, records.length);

        // The viewer's "Close" result is passed to the scene as exitSnappBook, and the detail
        // dialog is shown again.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result_code", "Close"));
        ReaderStart.settle();
        assertEquals(Arrays.asList("Close"), scene.received("exitSnappBook"));
        assertTrue(productDetail().getDialog().isShowing());
    }

    @Test
    public void theReadingLevelFilterSendsTheChosenLevelsAndTheStoreShowsTheListsTheBackEndThenSends() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        start(scene);
        click(mActivity.findViewById(R.id.store_page_category_button));
        List<String> texts = ReaderStart.texts();
        // The popup's four level entries are the last texts on screen, each shown in brackets.
        assertEquals(Arrays.asList("[Reading Level 1]", "[Reading Level 2]", "[Reading Level 3]", "[Reading Level 4]"),
                texts.subList(texts.size() - 4, texts.size()));

        click(windowButton("Reading Level 2"));
        JSONObject filter = new JSONObject(scene.received("setReadingLevelFilter").get(0));
        // Tapping the second level sends the other three level indices, 0, 2 and 3.
        assertEquals(new JSONArray("[0,2,3]").toString(), filter.getJSONArray("readingLevelFilter").toString());

        assertEquals(2, scene.notify("DisplayLongProductListCollectionChangedNotification", null, new JSONArray("[\"list-free\"]")));
        ReaderStart.settle();
        // After the collection changes to only list-free, the store shows a single row for that
        // list.
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.category_vert_layout)).getChildCount());
        assertEquals(Arrays.asList("Free Books", "The Clever Fox", "More"), texts(storeRow(0)));
    }

    @Test
    public void theBookshelfListsTheDownloadedBooksReadsThemAndItsMenuSwitchesTheList() throws Exception {
        ReaderStoreScene scene = scene(new Edit() {
            public void apply(JSONObject data) throws JSONException {
                installSample(data, "book-moon", "quickbook", "/books/moon");
                // DownloadedBook holds the installed book, and library-fox is added as a second
                // library list with one sample product.
                JSONObject collections = data.getJSONObject("collections");
                collections.put("DownloadedBook", new JSONArray("[\"book-moon\"]"));
                collections.put("LibraryList", new JSONArray("[\"library-all\",\"library-fox\"]"));
                data.getJSONObject("libraryLists").put("library-fox", new JSONObject().put("libraryListId", "library-fox")
                        .put("name", "Fox Books").put("ownedAndDownloadedBookIds", new JSONArray()).put("sampleProductIds", new JSONArray("[\"product-fox\"]")));
            }
        });
        start(scene);
        // The grid shows the list that arrived last; the menu lists them in the order they came.
        ViewGroup shelf = (ViewGroup) mActivity.findViewById(R.id.bookshelf_grid_view);
        // The shelf shows library-fox, the list that arrived last: its sample product with Try
        // Sample and a More cell.
        assertEquals(Arrays.asList("The Clever Fox", "Try Sample", "More"), texts(shelf));
        click(mActivity.findViewById(R.id.bookshelf_menu_btn));
        List<String> texts = ReaderStart.texts();
        assertEquals(Arrays.asList("My Books", "Fox Books"), texts.subList(texts.size() - 2, texts.size()));
        click(windowButton("My Books"));
        // Choosing My Books registers library-all again; this is the third registration the scene
        // received.
        assertTrue(scene.received("registerLibraryListChangedNotification").get(2).contains("library-all"));
        assertEquals(Arrays.asList("Moon Garden", "Open Sample", "Little Red Train", "Try Sample", "More"), texts(shelf));
        // only the chosen list is still registered, once
        assertEquals(0, scene.notify("LibraryListChangedNotification", "library-fox", new JSONObject()));
        // After the switch library-fox has no receiver and library-all has exactly one.
        assertEquals(1, scene.notify("LibraryListChangedNotification", "library-all", catalogue().getJSONObject("libraryLists").getJSONObject("library-all")));

        // The installed book's cell reads it; Unity gives no reason for an ordinary exit.
        click(shelf.getChildAt(0).findViewById(R.id.bookshelf_item_button));
        // The shelf cell for the installed sample starts its revision, just as the detail's button
        // does.
        assertEquals("book-moon", new JSONObject(scene.received("startBookRevision").get(0)).getString("bookId"));
        assertEquals(1, displayedView());
        scene.notify("onExit", null, null);
        ReaderStart.settle();
        assertEquals(0, displayedView());
    }

    @Test
    public void aCoverThatFailsToLoadShowsTheFailureImage() throws Exception {
        start(new ReaderStoreScene());
        View cell = ((ViewGroup) storeRow(0).findViewById(R.id.store_category_listview)).getChildAt(1);
        ImageView cover = (ImageView) cell.findViewById(R.id.store_item_coverflow_book_icon);
        // Covers load on the image loader's threads, so this polls up to 100 times at 50 ms,
        // settling the main thread each round.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            Thread.sleep(50);
            ReaderStart.settle();
        }
        assertNotNull(cover.getDrawable());
        // sameAs compares pixels with the failure image decoded from the app's resources.
        assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.store_item_coverflow_failure)));
        // The title stays over the failure image.
        assertEquals(Arrays.asList("Moon Garden"), texts(cell.findViewById(R.id.store_item_coverflow_view)));
    }
}
