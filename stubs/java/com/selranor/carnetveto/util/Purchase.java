// Stand-in for the Google Play billing helper's Purchase. Never created with values by the
// stand-in billing, since nothing is ever bought.
package com.selranor.carnetveto.util;

public class Purchase {
    private String sku;
    private String orderId;
    private String developerPayload;

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
