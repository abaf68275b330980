/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which hosts this app's
 * Java code on a device. The engine is not rebuilt: this player is a plain view, and what Unity's
 * scene would do is left to a Scene object that a run sets with setScene (none: messages are only
 * logged).
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String LOG_TAG = "UnityPlayer";

    /** The part of the host that Unity's scene scripts play. */
    public interface Scene {
        /** Called on the main thread once the player's scene has loaded. */
        void loaded(UnityPlayer player);

        /** A UnitySendMessage from Java; may come on any thread. */
        void message(String gameObject, String method, String message);

        /** Called when the player pauses. */
        void paused(UnityPlayer player);
    }

    private static volatile Scene sScene;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(ContextWrapper context) {
        super(context);
    }

    public static void setScene(Scene scene) {
        sScene = scene;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(LOG_TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        Scene scene = sScene;
        if (scene != null) {
            scene.message(gameObject, method, message);
        }
    }

    public void init(int glesMode, boolean trueColor8888) {
        // The scene loads after the caller's current main-thread work (the activity's onCreate).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Scene scene = sScene;
                if (scene != null) {
                    scene.loaded(UnityPlayer.this);
                }
            }
        });
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public View getView() {
        return this;
    }

    public void resume() {
    }

    public void pause() {
        Scene scene = sScene;
        if (scene != null) {
            scene.paused(this);
        }
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
