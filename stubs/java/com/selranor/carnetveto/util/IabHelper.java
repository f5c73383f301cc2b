// Stand-in for the Google Play in-app billing helper (IabHelper of the billing sample).
// It answers unpaid, always: setup succeeds, the inventory is empty (nothing owned, no price),
// and every purchase ends in an "item unavailable" failure. Nothing can make it answer paid.
package com.selranor.carnetveto.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Answers success at once on the caller's thread, while the sample helper first binds the
     * billing service.
     */
    public void startSetup(OnIabSetupFinishedListener l) {
        if (l != null) l.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                l.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory());
            }
        });
    }

    /**
     * Opens no Play purchase screen and skips the sample's IllegalStateException check for a
     * helper that is not set up.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener l, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                l.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                        "Item not available: " + sku), null);
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) r.run();
            }
        });
    }
}
