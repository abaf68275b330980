package com.calrevo.snappviewerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import com.calrevo.reader.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SnappViewerXTest {
    private SnappLauncher launcher;
    private Intent viewerIntent;

    /** Opens a book the way the reader's store does, through SnappLauncher. */
    private SnappViewerX openStoreBook() {
        Intent intent = new Intent()
                .putExtra("mgl__book_root_path", "/books/b1/")
                .putExtra("book_engine_name", "SnappEngine")
                .putExtra("mgl__book_user_data_path", "/user/b1")
                .putExtra("is_store_mode", true);
        launcher = Robolectric.buildActivity(SnappLauncher.class, intent).setup().get();
        viewerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SnappViewerX.class, viewerIntent).setup().get();
    }

    private static void tapMenuIcon(SnappViewerX viewer) {
        View icon = viewer.findViewById(20);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void exitFromTheMenuReturnsExitBookThroughTheLauncher() {
        SnappViewerX viewer = openStoreBook();
        tapMenuIcon(viewer);
        viewer.findViewById(R.id.system_exit_book).performClick();

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(launcher).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertEquals("ExitBook", shadowOf(launcher).getResultIntent().getStringExtra("result_code"));
    }

    @Test
    public void homeAsksTheEngineForTheFirstPageAndClosesTheMenu() {
        SnappViewerX viewer = openStoreBook();
        tapMenuIcon(viewer);
        viewer.findViewById(R.id.system_home_book).performClick();

        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SnappViewerX")) {
            asked |= item.msg.equals("[ engine ] goFirstPage");
        }
        assertTrue(asked);
        assertEquals(0, ((ViewGroup) viewer.findViewById(10)).getChildCount());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void videoAskedByTheEnginePlaysAndItsControlsPauseAndResumeIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/books/b1/movie.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openStoreBook();

        SnappViewerX.readyForPlayVideo("/books/b1/movie.mp4", 10, 20, 300, 200, true, true);
        SnappViewerX.addVideoView();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());

        SnappMediaController controller = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof SnappMediaController) {
                controller = (SnappMediaController) window;
            }
        }
        View play = controller.findViewById(R.id.playBtn);
        play.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void exitBroadcastClosesTheViewer() {
        SnappViewerX viewer = openStoreBook();
        viewer.sendBroadcast(new Intent("EXIT_VIEWERX"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }
}
