/*
 * Opens a book through SnappLauncher the way the store does, then drives SnappViewerX's menu and
 * its static entry points for the engine. Results are checked through Robolectric shadows:
 * activity results, log lines, media players and recorders, window views, requested orientation
 * and the media store. players and mediaLength are package-visible helpers, also used by
 * SnappLauncherTest. mediaLength gives ShadowMediaPlayer a duration keyed by a file's first line.
 * players collects every MediaPlayer created after it is called, so tests call it before the code
 * that makes the players.
 */
package com.calrevo.snappviewerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import com.calrevo.DeviceMediaStore;
import com.calrevo.reader.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnappViewerXTest {
    /**
     * Launcher and the viewer's intent are kept so a test can hand the viewer's result back to the
     * launcher under the same intent.
     */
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
        // The viewer is built from the very intent the launcher started, so it sees whatever
        // extras the launcher passed.
        viewerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SnappViewerX.class, viewerIntent).setup().get();
    }

    /** Collects each MediaPlayer the code makes from now on. */
    static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Sets the shadow's create listener; only players created after this call land in the
        // list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * Robolectric's MediaPlayer decodes nothing: media read through a file descriptor is known by
     * its first line, and a media file that starts with firstLine lasts ms.
     */
    static void mediaLength(String firstLine, int ms) {
        // Each file-descriptor source is keyed by its first line. Up to 64 bytes are read at the
        // descriptor's offset, decoded as ISO-8859-1 (one char per byte) and cut at the first
        // newline, so a file holding "take 1\n" becomes "take 1".
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(64);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new String(head.array(), 0, head.position(), StandardCharsets.ISO_8859_1).split("\n")[0];
        });
        // Registers ms as the duration for that key, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(firstLine), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private static void tapMenuIcon(SnappViewerX viewer) {
        // The icon is found by the numeric id 20, and a DOWN then UP at (10, 10) makes a tap.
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
        // The viewer's result is handed to the launcher by hand through its shadow, with the same
        // intent it was started with.
        shadowOf(launcher).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        // The launcher passes on an exit as the result_code ExitBook.
        assertEquals("ExitBook", shadowOf(launcher).getResultIntent().getStringExtra("result_code"));
    }

    @Test
    public void homeAsksTheEngineForTheFirstPageAndClosesTheMenu() {
        SnappViewerX viewer = openStoreBook();
        tapMenuIcon(viewer);
        viewer.findViewById(R.id.system_home_book).performClick();

        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SnappViewerX")) {
            // The engine call can only be observed as a log line under the SnappViewerX tag.
            asked |= item.msg.equals("[ engine ] goFirstPage");
        }
        assertTrue(asked);
        // The container with id 10 being empty is what shows the menu closed.
        assertEquals(0, ((ViewGroup) viewer.findViewById(10)).getChildCount());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void videoAskedByTheEnginePlaysAndItsControlsPauseAndResumeIt() {
        // The shadow player needs a registered duration for a data source before it can prepare
        // that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/books/b1/movie.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openStoreBook();

        SnappViewerX.readyForPlayVideo("/books/b1/movie.mp4", 10, 20, 300, 200, true, true);
        SnappViewerX.addVideoView();
        shadowOf(Looper.getMainLooper()).idle();
        // The last player made is taken as the video's.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());

        SnappMediaController controller = null;
        // The media controller is its own window, so it is found among the window manager's root
        // views rather than in the activity's hierarchy.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window instanceof SnappMediaController) {
                controller = (SnappMediaController) window;
            }
        }
        View play = controller.findViewById(R.id.playBtn);
        // The same play button toggles: the first click pauses, the second resumes.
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

    @Test
    public void onlySoundsOverFiveSecondsAreLongSoundsThatPlayLoopPauseResumeStopAndUnload() {
        // 5000 ms is exactly five seconds and does not count as long; 8000 ms does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/books/b1/beep.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/books/b1/song.mp3"), new ShadowMediaPlayer.MediaInfo(8000, 0));
        List<MediaPlayer> players = players();
        openStoreBook();

        assertEquals(5f, SnappViewerX.getSoundFileDuration("/books/b1/beep.mp3"), 0.01f);
        assertFalse(SnappViewerX.isLongSoundEffect("/books/b1/beep.mp3"));
        assertEquals(8f, SnappViewerX.getSoundFileDuration("/books/b1/song.mp3"), 0.01f);
        assertTrue(SnappViewerX.isLongSoundEffect("/books/b1/song.mp3"));
        // By now the duration checks have made players, and the last one made is taken as the
        // song's.
        MediaPlayer song = players.get(players.size() - 1);

        SnappViewerX.playLongSoundEffect("/books/b1/song.mp3");
        assertTrue(song.isPlaying());
        assertFalse(song.isLooping());
        SnappViewerX.playLongSoundEffectLoop("/books/b1/song.mp3");
        assertTrue(song.isLooping());
        SnappViewerX.pauseAllLongSoundEffects();
        assertFalse(song.isPlaying());
        SnappViewerX.resumeAllLongSoundEffects();
        assertTrue(song.isPlaying());
        // Stop both halts and rewinds to position 0.
        SnappViewerX.stopLongSoundEffect("/books/b1/song.mp3");
        assertFalse(song.isPlaying());
        assertEquals(0, song.getCurrentPosition());
        SnappViewerX.playLongSoundEffect("/books/b1/song.mp3");
        // A sound stopped while paused stays stopped when everything resumes.
        SnappViewerX.pauseAllLongSoundEffects();
        SnappViewerX.stopLongSoundEffect("/books/b1/song.mp3");
        SnappViewerX.resumeAllLongSoundEffects();
        assertFalse(song.isPlaying());
        SnappViewerX.playLongSoundEffect("/books/b1/song.mp3");
        SnappViewerX.pauseAllLongSoundEffects();
        // Unload after pause releases the player (state END). The later resume neither restarts it
        // nor keeps it counted as a long sound.
        SnappViewerX.unloadAllLongSoundEffects();
        SnappViewerX.resumeAllLongSoundEffects();
        assertFalse(SnappViewerX.isLongSoundEffect("/books/b1/song.mp3"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
    }

    @Test
    public void theRecorderRecordsATakeToItsFileAndMeasuresEachTakeOnItsOwn() throws Exception {
        SnappViewerX viewer = openStoreBook();
        File take1 = new File(viewer.getFilesDir(), "take1.m4a");
        File take2 = new File(viewer.getFilesDir(), "take2.m4a");

        SnappViewerX.audioRecorderRecord(take1.getPath());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(SnappViewerX.class, "mSnappAudioRecorderHelper"), "mRecorder"));
        assertEquals(take1.getPath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        SnappViewerX.audioRecorderStopRecord();
        // Stopping a recording releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // the takes as the device's recorder would have written them
        Files.write(take1.toPath(), "take 1\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(take2.toPath(), "take 2\n".getBytes(StandardCharsets.ISO_8859_1));
        // Each take is keyed by its first line: take 1 lasts 3000 ms and take 2 lasts 1500 ms,
        // read back as 3 and 1.5 seconds.
        mediaLength("take 1", 3000);
        mediaLength("take 2", 1500);
        List<MediaPlayer> players = players();
        assertEquals(3f, SnappViewerX.audioRecorderGetLength(take1.getPath()), 0.01f);
        // The player made to measure a take is released (state END) once its length is known.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(1.5f, SnappViewerX.audioRecorderGetLength(take2.getPath()), 0.01f);
        SnappViewerX.audioRecorderPlay(take2.getPath(), 0);
        // Measuring take1 again after playing take2 still gives 3 s, so one take's length is not
        // carried over to another.
        assertEquals(3f, SnappViewerX.audioRecorderGetLength(take1.getPath()), 0.01f);
    }

    @Test
    public void theEngineOpensAUrlAndSetsAndLocksTheScreenOrientation() {
        SnappViewerX viewer = openStoreBook();

        SnappViewerX.openURL("https://example.com/more-books");
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/more-books"), view.getData());

        SnappViewerX.setScreenOrientation(false);
        // false asks for sensor portrait, true for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());
        SnappViewerX.setScreenOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, viewer.getRequestedOrientation());
        // With the display turned 90 degrees, locking fixes plain landscape, and unlocking returns
        // to sensor landscape.
        shadowOf(viewer.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SnappViewerX.setScreenOrientationLock(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        SnappViewerX.setScreenOrientationLock(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, viewer.getRequestedOrientation());
    }

    @Test
    public void saveToGalleryPutsTheImageInTheAlbum() throws Exception {
        // The media store is served before the viewer opens, so the save has somewhere to write.
        DeviceMediaStore.serve();
        SnappViewerX viewer = openStoreBook();
        File page = new File(viewer.getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(page)) {
            // A 6 by 4 PNG lets the saved image be identified by its size.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SnappViewerX.saveToGallery(page.getPath(), "My page");

        // The image is looked up by the title passed to saveToGallery.
        Bitmap saved = DeviceMediaStore.albumImage(viewer.getContentResolver(), "My page");
        assertEquals(6, saved.getWidth());
        assertEquals(4, saved.getHeight());
    }

    @Test
    public void blowListeningRecordsTheMicUntilTheAudioIsCleaned() {
        openStoreBook();

        SnappViewerX.startBlowListening();
        // The microphone recorder is held in SnappViewerX's private static field recorder.
        MediaRecorder mic = ReflectionHelpers.getStaticField(SnappViewerX.class, "recorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mic).getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        SnappViewerX.cleanAudio();
        // cleanAudio releases the microphone recorder that startBlowListening left recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }
}
