package com.calrevo.reader.storeui.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import scene.ReaderStoreScene;

/** The reader app's start as a device runs it: the Unity scene set, Play's billing bound, the launcher activity built. */
class ReaderStart {

    /** Starts the launcher activity with the scene and runs the start-up until the app waits for nothing. */
    static ActivityController<ReaderStoreUiMainActivity> start(ReaderStoreScene scene) throws InterruptedException {
        UnityPlayer.setScene(scene);
        // The device's Play Store serves the billing service for its action and package.
        PlayStoreBilling.serve();
        ActivityController<ReaderStoreUiMainActivity> controller =
                Robolectric.buildActivity(ReaderStoreUiMainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and the back end's work queue until neither has work left. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 100; round++) {
            final CountDownLatch drained = new CountDownLatch(1);
            WorkQueue.schedule(new Runnable() {
                public void run() {
                    drained.countDown();
                }
            });
            drained.await(10, TimeUnit.SECONDS);
            if (round > 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts the screen shows, window by window (activity first, dialogs over it). */
    static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (View root : windows()) {
            collect(root, texts);
        }
        return texts;
    }

    static List<View> windows() {
        List<View> roots = new ArrayList<View>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.getVisibility() == View.VISIBLE) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
