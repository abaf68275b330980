package com.calrevo.reader.storeui.common;

// Singleton class that contains the singleton instance of UnityInteropCallbackManager
public class UnityInteropCallbackManagerSingleton {
    /**
     * Created eagerly on class initialization. The single shared registry keeps callback IDs
     * unique process-wide.
     */
    private final static UnityInteropCallbackManager instance = new UnityInteropCallbackManager();

    private UnityInteropCallbackManagerSingleton() {
    }

    public static UnityInteropCallbackManager getInstance() {
        return instance;
    }
}
