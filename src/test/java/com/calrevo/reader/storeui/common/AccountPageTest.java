package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/** The account page's jobs, from the top bar's Account button of the reader app as started. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    private ReaderStoreScene mScene;
    private ReaderStoreUiMainActivity mActivity;

    @Test
    public void privacyPaneShowsThePolicyAndHelpListsTheFaqsQuestions() throws Exception {
        openAccount(data());
        tab(3);
        assertTrue(text(R.id.textview_privacy_policy).startsWith("Privacy Policy\n"));

        // The popup reads the FAQ's cached copy first; the cache holds the bundled one, so no test goes online.
        File cached = new File(mActivity.getCacheDir(), "faq.xml");
        try (InputStream in = mActivity.getAssets().open("faq.xml")) {
            Files.copy(in, cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        mActivity.getImageLoader().getMemoryCache().putFile("http://www.help-site.example/faq.xml", cached);
        click(mActivity.getWindow().getDecorView(), R.id.help_button);
        List<String> texts = ReaderStart.texts();
        assertTrue(texts.toString(), texts.contains("Q1: How do I download a book?"));
        assertTrue(texts.toString(), texts.contains("Q2: How do I read a book?"));
    }

    @Test
    public void twoFingerLongPressOnResetListsTheServersAndOkSendsTheChosenHost() throws Exception {
        JSONObject data = data();
        JSONArray hosts = data.getJSONObject("serverDetailList").getJSONArray("serverDetailList");
        hosts.put(new JSONObject(hosts.getJSONObject(0).toString()).put("name", "staging").put("displayName", "Staging Server")
                .put("serverHost", "staging.localhost"));
        openAccount(data);
        View reset = mActivity.findViewById(R.id.reset_button);
        long down = SystemClock.uptimeMillis();
        reset.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        reset.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        Thread.sleep(10500);
        ReaderStart.settle();

        View servers = dialog("Server List dialog").getView();
        RadioGroup group = (RadioGroup) servers.findViewById(R.id.server_list_dialog_radio_group);
        assertEquals("Sample Server", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals("Staging Server", ((TextView) group.getChildAt(1)).getText().toString());
        group.getChildAt(1).performClick();
        click(servers, R.id.server_list_dialog_ok_button);
        assertEquals("staging.localhost", new JSONObject(mScene.received("setServerHost").get(0)).getString("serverHost"));
    }

    /** The test's catalogue, with a user id and two installed books that both have updates. */
    private static JSONObject data() throws Exception {
        JSONObject data = ReaderStartTest.data();
        data.put("userInfo", user(null));
        for (String id : new String[] {"book-moon", "book-fox"}) {
            JSONObject book = data.getJSONObject("books").getJSONObject(id);
            book.put("installedSampleRevision", new JSONObject(book.getJSONObject("latestSampleRevision").toString()).put("mediaState", 5));
        }
        data.getJSONObject("collections").put("DownloadedBook", new JSONArray("[\"book-moon\", \"book-fox\"]"))
                .put("UpdateBook", new JSONArray("[\"book-moon\", \"book-fox\"]"));
        return data;
    }

    private static JSONObject user(String name) throws Exception {
        return new JSONObject().put("userId", "user-1").put("userName", name == null ? JSONObject.NULL : name).put("sessionId", "session-1");
    }

    private void openAccount(JSONObject data) throws Exception {
        mScene = ReaderStartTest.scene(data);
        mActivity = ReaderStart.start(mScene).get();
        click(mActivity.getWindow().getDecorView(), R.id.topbar_account_button);
    }

    private void tab(int position) throws Exception {
        ListView tabs = (ListView) mActivity.findViewById(R.id.listView);
        tabs.performItemClick(tabs.getChildAt(position), position, 0);
        ReaderStart.settle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        ReaderStart.settle();
    }

    private static MotionEvent touch(long downTime, int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
