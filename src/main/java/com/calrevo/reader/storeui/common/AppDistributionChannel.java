/*
 * Lists the store or channel through which this app build is distributed.
 */
package com.calrevo.reader.storeui.common;

//Enum specifying the app kind
public enum AppDistributionChannel
{
    AMAZON_APPSTORE,
    APPSLIB_STORE,
    GENERIC_ANDROID,
    GOOGLE_PLAY_STORE,
    KURIO_STORE,
    NABI_APP_ZONE,
    NOOK_STORE,
    SAMSUNG_GALAXY_APPSTORE
}
