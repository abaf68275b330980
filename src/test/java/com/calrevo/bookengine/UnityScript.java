package com.calrevo.bookengine;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a book's C# script in the tests: calls a plug-in's public methods by name, as the script's
 * AndroidJavaObject.Call does, and keeps what the plug-ins send back with UnitySendMessage.
 */
public class UnityScript implements UnityPlayer.Scene {
    public final List<String> messages = new ArrayList<String>();

    public UnityScript() {
        UnityPlayer.setScene(this);
    }

    public static Object call(Object plugin, String method, Object... args) throws Exception {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public void loaded(UnityPlayer player) {
    }

    public void message(String gameObject, String method, String message) {
        messages.add(gameObject + "." + method + "(" + message + ")");
    }

    public void paused(UnityPlayer player) {
    }
}
