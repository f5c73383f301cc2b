// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (not served here):
// an empty request, built by Utils.getAdRequest() and never sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
