/*
 * Stand-in for the app store's billing service, an outside service that can't be had here.
 * No purchase can be made: every purchase flow answers "not paid" on the main thread.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class StoreBilling {

    /** Told how a purchase flow ended. */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    private StoreBilling() {
    }

    /** Always answers unpaid, posted to the main thread. */
    public static void launchPurchaseFlow(Activity activity, String sku, final PurchaseListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(false);
            }
        });
    }
}
