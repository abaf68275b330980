/*
 * Names the integer response codes of the Google Play Store billing service and turns a raw code
 * back into its constant through a map built once when the enum initializes.
 */
package com.calrevo.reader.storeui.googleplaystore;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies the response codes that can be returned by the Google Play Store billing service.
 */
public enum GooglePlayStoreInAppBillingServiceResposeCode {
    RESULT_OK(0),
    RESULT_USER_CANCELED(1),
    RESULT_BILLING_UNAVAILABLE(3),
    RESULT_ITEM_UNAVAILABLE(4),
    RESULT_DEVELOPER_ERROR(5),
    RESULT_ERROR(6),
    RESULT_ITEM_ALREADY_OWNED(7),
    RESULT_ITEM_NOT_OWNED(8),
    RESULT_UNKNOWN(-1);
    
    private static final Map<Integer, GooglePlayStoreInAppBillingServiceResposeCode> VALUE_TO_ENUM_MAP = new HashMap<Integer, GooglePlayStoreInAppBillingServiceResposeCode>();

    static {
        // Enum constants exist before this static block runs, so every constant is mapped,
        // RESULT_UNKNOWN included under -1, and no two values collide.
        for (GooglePlayStoreInAppBillingServiceResposeCode responseCode : values()) {
            VALUE_TO_ENUM_MAP.put(responseCode.mValue, responseCode);
        }
    }

    private final int mValue;

    private GooglePlayStoreInAppBillingServiceResposeCode(int value) {
        mValue = value;
    }

    /**
     * Example: 6 gives RESULT_ERROR, while 2 has no entry, comes back null from the map and
     * becomes RESULT_UNKNOWN.
     */
    public static GooglePlayStoreInAppBillingServiceResposeCode fromValue(int value) {
        GooglePlayStoreInAppBillingServiceResposeCode responseCode = VALUE_TO_ENUM_MAP.get(value);

        if (responseCode == null) {
            responseCode = RESULT_UNKNOWN;
        }

        return responseCode;
    }

    public int getValue() {
        return mValue;
    }
}
