package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;

/** Serves the billing stand-in under Robolectric as the device's Play Store would. */
public final class PlayStoreBilling {
    private static final Map<Application, InAppBillingService> SERVED = new WeakHashMap<Application, InAppBillingService>();

    private PlayStoreBilling() {
    }

    /**
     * Makes a bind for the billing action in package com.android.vending connect to the stand-in
     * service, and returns it: a new one the first time in a test, the same one after. Call before
     * the activity is created.
     */
    public static synchronized InAppBillingService serve() {
        Application application = RuntimeEnvironment.getApplication();
        InAppBillingService service = SERVED.get(application);
        if (service == null) {
            service = new InAppBillingService();
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE),
                    new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), service);
            SERVED.put(application, service);
        }
        return service;
    }
}
