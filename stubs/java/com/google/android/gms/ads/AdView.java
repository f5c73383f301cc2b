// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (not served here).
// There is no ad network: once a load was asked for and a listener is set, the listener is told,
// on the main looper, that no ad could be loaded (ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;
    private boolean loadAsked;
    private boolean failureSent;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loadAsked = true;
        failIfReady();
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
        failIfReady();
    }

    private void failIfReady() {
        if (!loadAsked || listener == null || failureSent) return;
        failureSent = true;
        final AdListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
