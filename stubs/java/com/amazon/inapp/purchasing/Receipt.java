// Stand-in for Amazon's in-app purchasing com.amazon.inapp.purchasing.Receipt. The stand-in
// never hands one out, since nothing is ever bought.
package com.amazon.inapp.purchasing;

public class Receipt {
    private String sku;
    private String purchaseToken;

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
