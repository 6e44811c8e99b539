/*
 * Stands in for the Play Store's billing service. It answers unpaid: getPurchases gives the owned
 * SKUs, an empty list, and getBuyIntent gives a buy intent that never completes a purchase. Only
 * test code puts SKUs in the owned list.
 */
package com.dorvovio.kreader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
    public final ArrayList<String> owned = new ArrayList<String>();
    private final Application app;

    /** Binds the stand-in for the intent the app's activities bind, as the Play Store app would. */
    public BillingStandIn(Application app) {
        this.app = app;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle purchases = new Bundle();
        purchases.putInt("RESPONSE_CODE", 0);
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        return purchases;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
