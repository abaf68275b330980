/*
 * Stand-in for the reader store's Unity scene (its scripts, which run inside the Unity engine and
 * answer the store back end): a plain UnityPlayer.Scene that makes the reader store run.
 * - Once the player's scene has loaded it gives the book player its read statistics folder and
 *   device id, asks the store activity for the developer settings' servers
 *   (getAdditionalReaderServerDetails, listed after the data's own in getServerDetailList answers)
 *   and calls the store activity's private onUnityInitialized, as Unity does by name.
 * - It answers each back-end command through UnityInteropCallbackManagerSingleton in the
 *   {"s":1,"v":value} / {"s":0,"v":error} format, with the values of a data file: the one named by
 *   the system property reader.scene.data, else the sample catalogue stubs/scene/catalogue.json.
 *   Commands that change state answer success and change nothing.
 * - It keeps the callback ids of each register... command (a run or a test fires them with notify
 *   or call) and, as the Unity back end does, at once notifies the current value of what is
 *   registered, where the data has one. The server setting changes only when a run notifies it.
 * - It answers purchases, ownership and subscription queries as unpaid: no ownership, no purchase,
 *   and every purchase, promo code or subscription action is refused.
 * - It sends the detach-download notification whenever the player pauses.
 * - It records every message it receives (see received).
 * - A test can have it refuse the next command of a name (see refuseNext), e.g. a log-in.
 */
package scene;

import android.content.Context;
import android.util.Log;

import com.calrevo.reader.storeui.common.UnityInteropCallbackManager;
import com.calrevo.reader.storeui.common.UnityInteropCallbackManagerSingleton;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderStoreScene implements UnityPlayer.Scene {
    public static final String DATA_FILE_PROPERTY = "reader.scene.data";
    public static final String DEFAULT_DATA_FILE = "stubs/scene/catalogue.json";

    private static final String LOG_TAG = "ReaderStoreScene";
    private static final String STORE_ACTIVITY = "com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity";
    private static final String BOOK_PLAYER = "com.calrevo.reader.storeui.common.SVReaderBookPlayer";
    private static final String DETACH_DOWNLOAD = "DetachDownloadCompleteNotification";
    private static final String BOOK_EXIT = "onExit";

    /** Objects the back end asks for by id, e.g. getProductById / registerProductChangedNotification. */
    private static final Pattern BY_ID = Pattern.compile("(ProductList|LibraryList|Product|Book|MarketingSlot)(ById|ChangedNotification)");
    private static final Pattern COLLECTION = Pattern.compile("Display(\\w+)Collection(ChangedNotification)?");

    private final JSONObject mData;
    private final List<String> mMessages = new ArrayList<String>();
    private final Map<String, List<Integer>> mCallbackIds = new HashMap<String, List<Integer>>();
    private final Map<String, String[]> mRefusals = new HashMap<String, String[]>();
    private volatile JSONArray mDeveloperServers = new JSONArray();

    public ReaderStoreScene() {
        this(new File(System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE)));
    }

    public ReaderStoreScene(File dataFile) {
        try {
            mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Cannot read the scene's data file " + dataFile, e);
        }
    }

    @Override
    public void loaded(UnityPlayer player) {
        Context context = player.getContext();
        Class<?> storeActivity = context.getClass();
        while (storeActivity != null && !storeActivity.getName().equals(STORE_ACTIVITY)) {
            storeActivity = storeActivity.getSuperclass();
        }
        if (storeActivity == null) {
            return;
        }
        try {
            File statisticsDir = new File(context.getFilesDir(), "read_statistics");
            Class.forName(BOOK_PLAYER).getMethod("setReaderStatisticsInfo", String.class, String.class)
                    .invoke(null, mData.getString("deviceId"), statisticsDir.getPath());
            JSONArray servers = new JSONArray();
            for (Object server : (Object[]) storeActivity.getMethod("getAdditionalReaderServerDetails").invoke(context)) {
                JSONObject json = new JSONObject();
                for (Field field : server.getClass().getFields()) {
                    json.put(field.getName(), field.get(server));
                }
                servers.put(json);
            }
            mDeveloperServers = servers;
            Method onUnityInitialized = storeActivity.getDeclaredMethod("onUnityInitialized");
            onUnityInitialized.setAccessible(true);
            onUnityInitialized.invoke(context);
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException("The scene cannot start the reader store", e);
        }
    }

    @Override
    public void paused(UnityPlayer player) {
        notify(DETACH_DOWNLOAD, null, new JSONObject());
    }

    @Override
    public void message(String gameObject, String method, String message) {
        synchronized (mMessages) {
            mMessages.add(method + " " + message);
        }
        if (method.equals("exitSnappBook")) {
            // The reason comes as a plain string; the book that was started exits with it.
            notify(BOOK_EXIT, null, message);
            return;
        }
        try {
            answer(method, new JSONObject(message));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot answer " + method + " " + message, e);
        }
    }

    /** The messages received with this method (command) name, oldest first. */
    public List<String> received(String method) {
        List<String> messages = new ArrayList<String>();
        synchronized (mMessages) {
            for (String entry : mMessages) {
                if (entry.startsWith(method + " ")) {
                    messages.add(entry.substring(method.length() + 1));
                }
            }
        }
        return messages;
    }

    /** Answers the next command of this name with an error of the scene's domain, code and msg. */
    public void refuseNext(String method, String code, String msg) {
        synchronized (mRefusals) {
            mRefusals.put(method, new String[] {code, msg});
        }
    }

    /**
     * Sends {"s":1,"v":value} to each callback kept under name: a register command less
     * "register" (e.g. "UserInfoChangedNotification", "AnalyticsCallback"), with the object's id
     * for per-object notifications (else null). Returns how many callbacks were called.
     */
    public int notify(String name, String id, Object value) {
        try {
            return call(name, id, success(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Calls each callback kept under name (and id) with the given argument, e.g. the popups kept
     * from the initialize command under "createMessagePopup". Returns how many were called.
     */
    public int call(String name, String id, String argument) {
        List<Integer> ids;
        synchronized (mCallbackIds) {
            ids = new ArrayList<Integer>(callbackIds(name, id));
        }
        for (int callbackId : ids) {
            call(callbackId, argument);
        }
        return ids.size();
    }

    private void answer(String method, JSONObject args) throws JSONException {
        String[] refusal;
        synchronized (mRefusals) {
            refusal = mRefusals.remove(method);
        }
        if (refusal != null) {
            refuse(args, refusal[0], refusal[1]);
        } else if (method.equals("initializeReaderNativeStoreUiBackEnd")) {
            keepCallbackIds(args, null, null);
            call(args.getInt("readerDataLoadedCallbackId"),
                    success(new JSONObject().put("readerDataFileExists", mData.getBoolean("readerDataFileExists"))));
            reply(args, new JSONObject());
        } else if (method.equals("waitForStartupCompletion")) {
            call(args.getInt("onStartupCompletionCallbackId"), success(new JSONObject()));
        } else if (method.startsWith("register")) {
            String name = method.substring("register".length());
            String id = objectId(name, args);
            keepCallbackIds(args, name, id);
            reply(args, new JSONObject());
            Object current = currentValue(name, id);
            if (current != null && args.has("notificationCallbackId")) {
                call(args.getInt("notificationCallbackId"), success(current));
            }
        } else if (method.startsWith("unregister")) {
            String name = method.substring("unregister".length());
            synchronized (mCallbackIds) {
                callbackIds(name, objectId(name, args)).remove(Integer.valueOf(args.getInt("notificationCallbackId")));
            }
            reply(args, new JSONObject());
        } else if (method.equals("getCurrentSubscriptionOwnership")) {
            reply(args, JSONObject.NULL);
        } else if (method.equals("getPurchaseById")) {
            refuse(args, "NOT_FOUND", "There is no purchase " + args.getString("purchaseId") + ".");
        } else if (method.equals("initiatePurchase") || method.equals("performGooglePlayStorePurchase")
                || method.equals("applyPromoCode") || method.equals("cancelGooglePlayStoreSubscription")
                || method.equals("getSubscriptionManagementUrl")) {
            refuse(args, "NOT_AVAILABLE", "Purchases and subscriptions are not available here.");
        } else if (method.equals("startBookRevision")) {
            keepCallbackIds(args, null, null);
            reply(args, new JSONObject());
            call(args.getInt("onLaunchedCallbackId"), success(new JSONObject()));
        } else if (method.equals("testUnityInteropExceptionTranslation")) {
            refuse(args, "TEST_EXCEPTION", "Exception translation test.");
        } else if (method.equals("getServerDetailList") && mData.has("serverDetailList")) {
            JSONObject list = new JSONObject(mData.getJSONObject("serverDetailList").toString());
            for (int i = 0; i < mDeveloperServers.length(); i++) {
                list.getJSONArray("serverDetailList").put(mDeveloperServers.get(i));
            }
            reply(args, list);
        } else if (method.equals("getPurchasableBookListSubscriptionProduct")) {
            reply(args, mData.getJSONObject("products").opt(mData.getString("purchasableBookListSubscriptionProduct")));
        } else if (method.startsWith("get")) {
            String name = method.substring("get".length());
            Object value = currentValue(name, objectId(name, args));
            if (value == null) {
                value = mData.opt(Character.toLowerCase(name.charAt(0)) + name.substring(1));
            }
            if (value == null) {
                refuse(args, "NOT_FOUND", "The data has no answer to " + method + " " + args + ".");
            } else {
                reply(args, value);
            }
        } else if (args.has("resultCallbackId")) {
            // A command that changes state (login, settings, downloads, resets ...) or calls a
            // Unity callback: the scene has nothing to change and answers success.
            reply(args, new JSONObject());
        }
    }

    /** The data's current value of a collection, an object by id or a registered notification; null if none. */
    private Object currentValue(String name, String id) throws JSONException {
        Matcher byId = BY_ID.matcher(name);
        Matcher collection = COLLECTION.matcher(name);
        if (byId.matches()) {
            String table = Character.toLowerCase(byId.group(1).charAt(0)) + byId.group(1).substring(1) + "s";
            return mData.getJSONObject(table).opt(id);
        } else if (collection.matches()) {
            return mData.getJSONObject("collections").opt(collection.group(1));
        } else if (name.equals("UserInfoChangedNotification")) {
            return mData.get("userInfo");
        } else if (name.equals("UserSettingChangedNotification")) {
            return mData.get("userSetting");
        } else if (name.equals("CurrentSubscriptionOwnershipChangedNotification")) {
            return JSONObject.NULL;
        }
        return null;
    }

    /** The id an object command names, e.g. "productId" of getProductById; null if it names none. */
    private static String objectId(String name, JSONObject args) {
        Matcher byId = BY_ID.matcher(name);
        String key = byId.matches() ? Character.toLowerCase(byId.group(1).charAt(0)) + byId.group(1).substring(1) + "Id"
                : name.startsWith("BookRevisionDownloadProgress") ? "revisionId" : null;
        return key == null ? null : args.optString(key, null);
    }

    /**
     * Keeps every callback id of a command but those answered at once: under name (with id), or
     * else under the key less "CallbackId", replacing the one kept before (e.g. "onExit").
     */
    private void keepCallbackIds(JSONObject args, String name, String id) throws JSONException {
        synchronized (mCallbackIds) {
            Iterator<String> keys = args.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.endsWith("CallbackId") && !key.equals("resultCallbackId") && !key.equals("readerDataLoadedCallbackId")
                        && !key.equals("onLaunchedCallbackId")) {
                    List<Integer> ids = callbackIds(name != null ? name : key.substring(0, key.length() - "CallbackId".length()), id);
                    if (name == null) {
                        ids.clear();
                    }
                    ids.add(args.getInt(key));
                }
            }
        }
    }

    private List<Integer> callbackIds(String name, String id) {
        String key = id == null ? name : name + ":" + id;
        List<Integer> ids = mCallbackIds.get(key);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            mCallbackIds.put(key, ids);
        }
        return ids;
    }

    private static void reply(JSONObject args, Object value) throws JSONException {
        call(args.getInt("resultCallbackId"), success(value));
    }

    private static void refuse(JSONObject args, String code, String msg) throws JSONException {
        JSONObject error = new JSONObject().put("domain", "ReaderStoreScene").put("code", code).put("msg", msg)
                .put("cause", JSONObject.NULL).put("extraInfo", new JSONObject()).put("debugInfo", new JSONObject());
        call(args.getInt("resultCallbackId"), new JSONObject().put("s", 0).put("v", error).toString());
    }

    private static String success(Object value) throws JSONException {
        return new JSONObject().put("s", 1).put("v", value == null ? JSONObject.NULL : value).toString();
    }

    private static void call(int callbackId, String argument) {
        UnityInteropCallbackManager.UnityInteropCallback callback =
                UnityInteropCallbackManagerSingleton.getInstance().getCallbackByIdNoThrow(callbackId);
        if (callback == null) {
            Log.w(LOG_TAG, "No callback " + callbackId + " for " + argument);
            return;
        }
        String status = callback.call(argument);
        if (!status.startsWith("{\"s\":1")) {
            Log.e(LOG_TAG, "Callback " + callbackId + " failed on " + argument + ": " + status);
        }
    }
}
