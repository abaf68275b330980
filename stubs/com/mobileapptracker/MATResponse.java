/*
 * Stand-in for the HasOffers MobileAppTracking SDK 3.x (com.mobileapptracker.MATResponse): the
 * listener of the tracker's server answers. The stand-in tracker sends nothing, so it never calls
 * one.
 */
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse {
    void enqueuedActionWithRefId(String refId);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}
