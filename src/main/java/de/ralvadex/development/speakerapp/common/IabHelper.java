/*
 * Wraps the store's in-app billing service for one context. startSetup binds the service and keeps
 * its binder in a shared field. queryInventoryAsync and launchPurchaseFlow then use that field, so
 * setup must report success first. Inventory queries run on a new thread and report back through a
 * main-looper handler. A purchase takes two steps: launchPurchaseFlow starts the store's buy
 * screen and remembers the request code and listener, and the host activity must forward its
 * onActivityResult to handleActivityResult to finish it. Purchase data is accepted only after
 * verify checks its RSA signature, and dispose unbinds and clears the shared state.
 */
package de.ralvadex.development.speakerapp.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.vending.billing.service.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, owned purchases and the purchase flow.
 * Every purchase must carry a signature over its data that the app's public key verifies.
 */
public class IabHelper {
    /**
     * Codes from 0 upward are the store's own. The negative codes from -1001 are made here for
     * failures on this side. IabResult treats only 0 as success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Sent with every service call. Every call here asks only about "inapp" items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on connect and cleared on disconnect or dispose. While it is null, launchPurchaseFlow
     * reports billing unavailable.
     */
    private InAppBillingService service;
    private ServiceConnection connection;
    /**
     * The request code and listener of the purchase in progress, kept between launchPurchaseFlow
     * and handleActivityResult. A null listener means no purchase is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the store's billing service and asks whether it sells in-app items to this package.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can give null for a null binder. That case is reported as billing
                // unavailable rather than failing on the call below.
                service = InAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    // The store's answer is passed on unchanged, so an unsupported package gives a
                    // non-zero code and the result reads as a failure.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "In-app billing setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means the bind did not start, so the listener is told at once instead of
        // waiting for onServiceConnected.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    /**
     * Asks the service for the owned in-app items off the main thread; reports on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service is read once here, so the worker thread keeps this object even if dispose
        // runs meanwhile. If setup never connected, the value is null and the call below throws,
        // which is reported as IABHELPER_BAD_RESPONSE.
        final InAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The response check sits in the loop condition, so a non-OK answer adds
                    // nothing and its code becomes the result. Entries whose signature does not
                    // verify are left out without any error.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                        if (verify(data.get(i), signatures.get(i))) {
                            // Inventory keys purchases by SKU, so a later entry with the same SKU
                            // replaces the earlier one.
                            inventory.addPurchase(new Purchase(data.get(i)));
                        }
                    }
                    result = new IabResult(response, "Inventory query");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Inventory query: " + e);
                }
                final IabResult finalResult = result;
                // The listener runs on the main thread. It gets the inventory even on failure,
                // when the inventory is empty or holds only the entries added before the
                // exception.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the service for a buy intent and starts it; the answer arrives in handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (service == null) {
            listener.onIabPurchaseFinished(unavailable(), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt(RESPONSE_CODE);
            // On a non-OK code, for example 7 (item already owned), the listener gets that code
            // and no purchase. Nothing is remembered for handleActivityResult.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // These are saved before the sender starts so the result can be matched to this flow.
            // If starting throws, the catch clears the listener, so a stray result later returns
            // false.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase flow: " + e), null);
        }
    }

    /**
     * Reads the result of the purchase flow; false when the request code is not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, returns false and leaves the result to the
        // caller. The listener is taken and cleared before any callback, so each flow reports at
        // most once.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so the decision then rests on resultCode and
        // the signature.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Checks run in this order: cancelled screen, then store error code, then signature. A
        // verified purchase whose JSON has no productId still ends as a bad response through the
        // catch.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled"), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        } else if (!verify(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase not verified"), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"), new Purchase(purchaseData));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data: " + e), null);
            }
        }
        return true;
    }

    public void dispose() {
        // unbindService is only called if startSetup made a connection. With the listener cleared,
        // a late purchase result makes handleActivityResult return false.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
    }

    /**
     * True only when the signature over the purchase data verifies with the app's public key.
     */
    private boolean verify(String purchaseData, String signature) {
        try {
            // Any exception here counts as not verified, including null data or signature, a
            // malformed key and bad Base64. The key is rebuilt from base64PublicKey on every call
            // as an X.509 RSA key. The check is SHA1withRSA over the UTF-8 bytes of the purchase
            // data.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
