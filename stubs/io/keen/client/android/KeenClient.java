/*
 * Stand-in for the Keen IO Android client 1.x (io.keen.client.android.KeenClient), which no
 * registry serves. It does the client's work as its callers use it: the shared client keeps each
 * added event per collection, with the global properties merged in when it is added, and upload
 * sends them as one JSON object {"<collection>":[event, ...], ...} by HTTP POST to
 * <base>/3.0/projects/<projectId>/events (header Authorization: the write key), where <base> is
 * the system property keen.base.url. With that property unset nothing is sent and the events stay.
 * An upload takes the events out as it builds the body and puts them back, before any added since,
 * if the post fails (no HTTP 2xx answer), so uploads that overlap send each event once. The upload
 * callback is called once the upload has ended, also when there was nothing to send or the post failed.
 * Its callers use the shared client at any time, so client() never fails: before initialize it is
 * a client with no project, which keeps events but sends none. initialize starts a new shared
 * client for the given project, with no global properties.
 */
package io.keen.client.android;

import android.content.Context;
import android.util.Log;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeenClient {
    public static final String BASE_URL_PROPERTY = "keen.base.url";
    private static final String LOG_TAG = "KeenClient";
    private static final int TIMEOUT_MILLIS = 10000;

    private static KeenClient sClient = new KeenClient(null, null, null);

    private final String mProjectId;
    private final String mWriteKey;
    private Map<String, Object> mGlobalProperties;
    private final Map<String, List<JSONObject>> mEvents = new LinkedHashMap<String, List<JSONObject>>();

    private KeenClient(String projectId, String writeKey, Map<String, Object> globalProperties) {
        mProjectId = projectId;
        mWriteKey = writeKey;
        mGlobalProperties = globalProperties;
    }

    public static synchronized void initialize(Context context, String projectId, String writeKey, String readKey)
            throws KeenInitializationException {
        if (context == null || projectId == null || projectId.isEmpty()) {
            throw new KeenInitializationException("KeenClient needs a context and a project id");
        }
        sClient = new KeenClient(projectId, writeKey, null);
    }

    public static synchronized KeenClient client() {
        return sClient;
    }

    public synchronized void setGlobalProperties(Map<String, Object> globalProperties) {
        mGlobalProperties = globalProperties;
    }

    public synchronized void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        if (eventCollection == null || eventCollection.isEmpty() || event == null) {
            throw new KeenException("An event needs a collection name and its properties");
        }
        Map<String, Object> merged = new HashMap<String, Object>();
        if (mGlobalProperties != null) {
            merged.putAll(mGlobalProperties);
        }
        merged.putAll(event);
        List<JSONObject> events = mEvents.get(eventCollection);
        if (events == null) {
            events = new ArrayList<JSONObject>();
            mEvents.put(eventCollection, events);
        }
        events.add(new JSONObject(merged));
    }

    public void upload(final UploadFinishedCallback callback) {
        final String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        final JSONObject body = new JSONObject();
        final Map<String, List<JSONObject>> taken = new HashMap<String, List<JSONObject>>();
        synchronized (this) {
            if (baseUrl != null && mProjectId != null) {
                for (Map.Entry<String, List<JSONObject>> entry : mEvents.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        taken.put(entry.getKey(), new ArrayList<JSONObject>(entry.getValue()));
                        try {
                            body.put(entry.getKey(), new JSONArray(entry.getValue()));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        entry.getValue().clear();
                    }
                }
            }
        }
        if (taken.isEmpty()) {
            Log.d(LOG_TAG, "upload: nothing sent (base URL " + baseUrl + ", project " + mProjectId + ")");
            finish(callback);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!post(baseUrl + "/3.0/projects/" + mProjectId + "/events", body.toString())) {
                        synchronized (KeenClient.this) {
                            for (Map.Entry<String, List<JSONObject>> back : taken.entrySet()) {
                                mEvents.get(back.getKey()).addAll(0, back.getValue());
                            }
                        }
                    }
                } finally {
                    finish(callback);
                }
            }
        }, "KeenClient upload").start();
    }

    private boolean post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", mWriteKey);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            Log.d(LOG_TAG, "upload: POST " + url + " answered " + status);
            return status / 100 == 2;
        } catch (IOException e) {
            Log.w(LOG_TAG, "upload: POST " + url + " failed: " + e);
            return false;
        }
    }

    private static void finish(UploadFinishedCallback callback) {
        if (callback != null) {
            callback.callback();
        }
    }
}
