/*
 * Drives the standalone book app end to end in one test. The launcher activity is built first, and
 * the viewer is then built from the intent the launcher started for a result. The paused clock is
 * stepped by hand through the splash and the menu, and Exit's result is handed back to the
 * launcher by the test itself. The helpers only report: result formats an activity's result, print
 * dumps the visible view tree, and png renders a view to a file under target. The steps must run
 * in this order, because each one reads state left by the step before.
 */
package com.briletra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calrevo.reader.R;
import com.calrevo.snappviewerx.SnappViewerX;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the standalone book app (README): its launcher opens the book the app ships
 * (assets/book), the viewer shows the splash, then the system menu, and Exit closes the book.
 * Prints what the screen shows and writes target/standalone-snapp-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class StandAloneSnappStart {

    @Test
    public void start() throws Exception {
        // The clock moves only when this start moves it, so that the splash stays up until then.
        ShadowChoreographer.setPaused(true);
        // setup runs the launcher through create, start and resume, so by the next line it has
        // already asked for the viewer.
        StandAloneSnappLauncher launcher = Robolectric.buildActivity(StandAloneSnappLauncher.class).setup().get();
        Intent viewerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        System.out.println("launcher started " + viewerIntent.getComponent().getShortClassName() + " with " + viewerIntent.getExtras());

        // The viewer gets the launcher's own intent, extras included, as Android would deliver it.
        StandAloneSnappViewerX viewer = Robolectric.buildActivity(StandAloneSnappViewerX.class, viewerIntent).setup().get();
        // After 100 ms the splash fragment must exist; otherwise the lookup below yields null and
        // the getDialog call throws. Another 2700 ms at the later step makes up the 2.8 s that its
        // print names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String book = SnappViewerX.getBookPath();
        System.out.println("book handed to the engine: " + book + " " + Arrays.toString(viewer.getAssets().list(book)));
        DialogFragment splash = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("splash");
        System.out.println("splash showing: " + splash.getDialog().isShowing());
        png(splash.getDialog().getWindow().getDecorView(), "splash");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2700));
        System.out.println("splash showing after 2.8 s: " + (viewer.getFragmentManager().findFragmentByTag("splash") != null));

        // The icon is found by the plain id 20, not by a resource id. A down and an up at (10, 10)
        // make a tap that the view handles like a finger.
        View icon = viewer.findViewById(20);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Gives the menu's posted work 600 ms of clock before its views are dumped and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("screen after a tap on the menu icon:");
        print(viewer.getWindow().getDecorView(), "  ");
        png(viewer.getWindow().getDecorView(), "menu");

        viewer.findViewById(R.id.system_exit_book).performClick();
        System.out.println("Exit: viewer finishing " + viewer.isFinishing() + ", result " + result(viewer));
        // Nothing routes the viewer's result back on its own here, so the test passes it to the
        // launcher with the viewer's code and intent.
        shadowOf(launcher).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        System.out.println("launcher finishing " + launcher.isFinishing() + ", result " + result(launcher));
    }

    /**
     * Any code but RESULT_OK prints as CANCELED, so RESULT_FIRST_USER would also show "CANCELED ".
     * The result_code extra is added only when there is a result intent.
     */
    private static String result(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        return (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK " : "CANCELED ")
                + (data == null ? "" : data.getStringExtra("result_code"));
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Ids above 0x7f000000 lie in the app's resource range and print by entry name. Other
        // positive ids, such as the icon's 20, print as "#20", and non-positive ids such as NO_ID
        // print nothing.
        String id = view.getId() > 0x7f000000 ? " " + view.getResources().getResourceEntryName(view.getId())
                : view.getId() > 0 ? " #" + view.getId() : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void png(View view, String name) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream fails.
        File file = new File("target/standalone-snapp-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
