// Stand-in for Amazon's in-app purchasing com.amazon.inapp.purchasing.BasePurchasingObserver.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Purchase callbacks do nothing unless overridden, and this stub's constructor ignores its
 * context.
 */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }
}
