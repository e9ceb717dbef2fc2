// Stand-in for Google Play billing's IabHelper (obfuscated names as the code calls them): answers unpaid unless a test has set a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    static final int REQUEST_CODE = 10001;

    // Paid and not yet consumed, by sku; details of every sku a test has set.
    private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private static final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

    public interface OnIabSetupFinishedListener {
        void a(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void a(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void a(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void a(IabResult result, Purchase purchase);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Ignores both the context and the public key. Google's sample helper keeps both and uses the
     * key to verify purchase signatures, which this stub never does.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    // Test side: the user pays for p's sku at price (e.g. "NT$30") in currency (e.g. "TWD");
    // the purchase is owned until consumed.
    public static void setPurchase(Purchase p, String price, String currency) {
        purchases.put(p.d, p);
        details.put(p.d, new SkuDetails(price, currency));
    }

    // enableDebugLogging
    public void a() {
        debug = true;
    }

    // startSetup
    public void a(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(result(0, "Setup successful."));
            }
        });
    }

    // queryInventoryAsync
    public void a(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(result(0, "Inventory refresh successful."), new Inventory(
                        new HashMap<String, Purchase>(purchases), new HashMap<String, SkuDetails>(details)));
            }
        });
    }

    // consumeAsync
    public void a(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean owned = purchases.remove(purchase.d) != null;
                listener.a(owned ? result(0, "Successful consume of sku " + purchase.d)
                        : result(8, "Item not owned: " + purchase.d));
            }
        });
    }

    // launchPurchaseFlow: the purchase screen answers through handleActivityResult.
    public void a(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String payload) {
        // No purchase screen is launched: the stub posts its own handleActivityResult, whereas the
        // real helper waits for the host Activity to forward onActivityResult.
        purchaseSku = sku;
        purchaseListener = listener;
        final int resultCode = purchases.containsKey(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        post(new Runnable() {
            @Override
            public void run() {
                a(REQUEST_CODE, resultCode, new Intent());
            }
        });
    }

    // handleActivityResult: false when the result is not the purchase flow's.
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = purchases.get(purchaseSku);
        if (resultCode == Activity.RESULT_OK && purchase != null) {
            listener.a(result(0, "Success"), purchase);
        } else {
            listener.a(result(-1005, "User canceled."), null);
        }
        return true;
    }

    // dispose: nothing is answered after it.
    public void b() {
        // Google's sample helper unbinds the billing service here and throws on later calls; in
        // this stub, queued answers are silently dropped instead.
        disposed = true;
        purchaseListener = null;
    }

    // flagEndAsync: operations here never block each other, so nothing to end.
    public void d() {
    }

    private IabResult result(int response, String message) {
        IabResult r = new IabResult(response, message);
        if (debug) {
            Log.d("IabHelper", r.toString());
        }
        return r;
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    r.run();
                }
            }
        });
    }
}
