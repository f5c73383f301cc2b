// Stand-in for Amazon's in-app purchasing com.amazon.inapp.purchasing.PurchasingManager.
// It answers unpaid, always: a purchase request is answered, on the main looper, with a FAILED
// purchase; user id and item data requests get an id and no answer.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver o) {
        observer = o;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver o = observer;
        if (o != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    o.onPurchaseResponse(new PurchaseResponse(
                            PurchaseResponse.PurchaseRequestStatus.FAILED, null));
                }
            });
        }
        return requestId;
    }

    public static String initiateGetUserIdRequest() {
        return UUID.randomUUID().toString();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        return UUID.randomUUID().toString();
    }
}
