package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/** Serves the billing stand-in under Robolectric as the device's Play Store would. */
public final class PlayStoreBilling {
    private PlayStoreBilling() {
    }

    /**
     * Makes a bind for the billing action in package com.android.vending connect to a new
     * stand-in service, and returns it. Call before the activity is created.
     */
    public static InAppBillingService serve() {
        InAppBillingService service = new InAppBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE),
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), service);
        return service;
    }
}
