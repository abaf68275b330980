package com.calrevo.reader.storeui.common;

import android.os.Handler;
import android.util.JsonWriter;
import android.util.SparseArray;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registry mapping integer IDs to callbacks so they can be looked up by ID. All map access holds
 * mLockObj.
 */
public class UnityInteropCallbackManager {
    public static interface Callback {
        public void call(String arg);
    }

    public class RegisteredCallbackHandle {
        private int mId;
        private UnityInteropCallback mCallback;

        private RegisteredCallbackHandle(int id, UnityInteropCallback callback) {
            mId = id;
            mCallback = callback;
        }

        public int getId() {
            return mId;
        }

        /**
         * The callback stays registered but future executions skip it. A one-shot callback still
         * unregisters itself when executed.
         */
        public void disableCallback() {
            mCallback.disableCallback();
        }

        public void unregisterCallback() {
            UnityInteropCallbackManager.this.unregisterCallback(mId);
        }

        private void unregisterIfRegistered() {
            synchronized (mLockObj) {
                if (mRegisteredCallbacks.get(mId) == mCallback) {
                    mRegisteredCallbacks.remove(mId);
                }
            }
        }
    }

    public static class UnityInteropCallback {
        private Callback mCallback;
        private Handler mCallbackExecutionHandler;
        private RegisteredCallbackHandle mRegisteredCallbackHandle;
        private AtomicBoolean mCallbackEnabled;

        private UnityInteropCallback(Callback callback, Handler callbackExecutionHandler) {
            mCallback = callback;
            mCallbackExecutionHandler = callbackExecutionHandler;
            mRegisteredCallbackHandle = null;
            mCallbackEnabled = new AtomicBoolean(true);
        }

        private void setUnregisterAfterOneCall(RegisteredCallbackHandle registeredCallbackHandle) {
            mRegisteredCallbackHandle = registeredCallbackHandle;
        }

        // Returns a JSON result string: status 1 on success, or status 0 with the serialized error
        public String call(final String arg) {
            try {
                if (mCallbackExecutionHandler != null) {
                    mCallbackExecutionHandler.post(new Runnable() {
                        public void run() {
                            executeCallback(arg);
                        }
                    });
                } else {
                    executeCallback(arg);
                }
                
                return "{\"s\":1,\"v\":{}}";
            }
            catch (Throwable t) {
                return UnityInteropCallbackManager.genErrorResultStr(t);
            }
        }

        private void executeCallback(String arg) {
            try {
                // Atomic because disableCallback may run on a different thread than the handler
                // executing the callback.
                if (mCallbackEnabled.get()) {
                    mCallback.call(arg);
                }
            }
            finally {
                if (mRegisteredCallbackHandle != null) {
                    mRegisteredCallbackHandle.unregisterIfRegistered();
                }
            }
        }

        private void disableCallback() {
            mCallbackEnabled.set(false);
        }
    }

    private Object mLockObj = new Object();
    private int mNextCallbackId = 0;
    private SparseArray<UnityInteropCallback> mRegisteredCallbacks = new SparseArray<UnityInteropCallback>();

    // Registers a callback that is executed directly on the thread that calls it.
    public RegisteredCallbackHandle registerCallback(Callback callback) {
        return registerCallback(callback, null, false);
    }

    // Registers a callback that is executed on the specified handler.
    public RegisteredCallbackHandle registerCallback(Callback callback, Handler callbackExecutionHandler) {
        return registerCallback(callback, callbackExecutionHandler, false);
    }

    // Registers a callback that is executed directly on the thread that calls it, optionally unregistered
    // automatically after one call.
    public RegisteredCallbackHandle registerCallback(Callback callback, boolean unregisterAfterOneCall) {
        return registerCallback(callback, null, unregisterAfterOneCall);
    }

    // Registers a callback that is executed on the specified handler (or directly on the calling thread if the handler
    // is null), optionally unregistered automatically after one call.
    public RegisteredCallbackHandle registerCallback(Callback callback, Handler callbackExecutionHandler, boolean unregisterAfterOneCall) {
        synchronized (mLockObj) {
            // Find an unused callback ID.  In the common case, where there are very few callbacks registered, this will find
            // an unused ID very quickly.
            while (true) {
                // Ensure that the next callback ID is valid
                if (mNextCallbackId < 0) {
                    mNextCallbackId = 0;
                }

                // See if this callback ID is in use
                if (mRegisteredCallbacks.indexOfKey(mNextCallbackId) >= 0) {
                    // Callback ID is already in use, try the next callback ID
                    ++mNextCallbackId;
                }
                else {
                    // Callback ID isn't being used, we have our new callback ID
                    break;
                }
            }

            // Get our new callback ID and increment the next callback ID
            int newId = mNextCallbackId;
            // The next search starts after the ID just taken, so IDs are not reused straight away.
            ++mNextCallbackId;

            // Register our callback
            UnityInteropCallback unityInteropCallback = new UnityInteropCallback(callback, callbackExecutionHandler);
            mRegisteredCallbacks.put(newId, unityInteropCallback);

            // Create the RegisteredCallbackHandle for this callback
            RegisteredCallbackHandle registeredCallbackHandle = new RegisteredCallbackHandle(newId, unityInteropCallback);

            // If this callback should be automatically unregistered after one call, set that up now
            if (unregisterAfterOneCall) {
                // Done after the handle exists, because the callback needs the handle to
                // unregister itself.
                unityInteropCallback.setUnregisterAfterOneCall(registeredCallbackHandle);
            }

            return registeredCallbackHandle;
        }
    }

    // Get a registered callback by callback ID.  If a callback with this ID is not registered, an error is thrown.
    public UnityInteropCallback getCallbackById(int id) {
        synchronized (mLockObj) {
            UnityInteropCallback callback = getCallbackByIdNoThrow(id);
            if (callback == null) {
                throw new RuntimeException(String.format("Cannot get callback with ID \"%d\" from UnityInteropCallbackManager because no callback with that ID is currently registered", id));
            }

            return callback;
        }
    }

    // Get a registered callback by callback ID.  If a callback with this ID is not registered, null is returned.
    public UnityInteropCallback getCallbackByIdNoThrow(int id) {
        synchronized (mLockObj) {
            return mRegisteredCallbacks.get(id);
        }
    }

    /**
     * Throws for an unknown ID, including a second unregister of the same ID.
     */
    private void unregisterCallback(int id) {
        synchronized (mLockObj) {
            int index = mRegisteredCallbacks.indexOfKey(id);
            if (index < 0) {
                throw new RuntimeException(String.format("Cannot unregister callback with ID \"%d\" from UnityInteropCallbackManager because no callback with that ID is currently registered", id));
            }

            mRegisteredCallbacks.removeAt(index);
        }
    }

    private static String genErrorResultStr(Throwable t) {
        UnityInteropError error = translateThrowableToUnityInteropError(t);

        StringWriter strWriter = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(strWriter);
            // An empty indent gives compact single-line JSON.
            jsonWriter.setIndent("");

            // Write the result object
            jsonWriter.beginObject();

            // Write the status name and value
            jsonWriter.name("s").value(0);

            // Write the value name and value
            jsonWriter.name("v");
            // Produces {"s":0,"v":<error>}, the failure counterpart of the success string.
            UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJson(jsonWriter, error);

            // Write the result object end
            jsonWriter.endObject();

            jsonWriter.close();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to generate JSON error result string for Unity-interop callback", e);
        }

        return strWriter.toString();
    }

    /**
     * Translates the whole cause chain recursively. Uses toString(), so the message includes the
     * exception class name.
     */
    private static UnityInteropError translateThrowableToUnityInteropError(Throwable t) {
        UnityInteropError cause = null;
        if (t.getCause() != null) {
            cause = translateThrowableToUnityInteropError(t.getCause());
        }

        return new UnityInteropError("General", "UNKNOWN_ERROR", t.toString(), cause);
    }
}
