// Stand-in for the Google Play billing helper's SkuDetails. The stand-in Inventory never holds
// one, so no price is ever offered.
package com.selranor.carnetveto.util;

public class SkuDetails {
    private String sku;
    private String title;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
