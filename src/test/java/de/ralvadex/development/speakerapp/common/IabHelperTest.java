/*
 * Tests IabHelper against a billing service in this process, bound through Robolectric's
 * application shadow. Each helper gets a fresh RSA key pair. sign() uses the private key and
 * IabHelper gets the public one, so only data signed with that pair verifies. Listener lambdas
 * write their results into fields, which the asserts read afterwards. One test checks that the
 * inventory keeps only verified purchases. The other checks that a purchase result counts only for
 * the flow's request code and with a signature matching its data.
 */
package de.ralvadex.development.speakerapp.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.vending.billing.service.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IabHelper's rules: only purchases signed with the app's key count, and only its own request. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * This is set by helperOnThePaidStore. sign() needs it, so every signing must happen after the
     * helper is made.
     */
    private KeyPair keys;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * result, inventory and purchase are written by the listeners and read by the asserts.
     */
    private IabResult result;
    private Inventory inventory;
    private Purchase purchase;

    /** A store that only the tests have: it owns gold (signed) and silver (forged), and sells. */
    private final InAppBillingService.Stub paidStore = new InAppBillingService.Stub() {
        // 0 is the OK code, as UnpaidStore names it, so setup reports billing as supported.
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(GOLD, SILVER)));
            // The lists pair by index: GOLD gets its own signature, and SILVER gets GOLD's, which
            // does not verify over SILVER's data. The signing runs when the helper queries, after
            // keys is set.
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(sign(GOLD), sign(GOLD))));
            return owned;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            // The answer holds only a pending intent for a plain "buy" action; the test hands
            // results to handleActivityResult itself.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }
    };

    /**
     * The developerPayload "device" matches the payload passed to launchPurchaseFlow and the one
     * asserted in the inventory test.
     */
    private static final String GOLD = "{\"productId\":\"gold_package_speaker\",\"developerPayload\":\"device\"}";
    private static final String SILVER = "{\"productId\":\"silver_package_speaker\"}";

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            // Signing errors become an AssertionError because the service methods cannot throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private IabHelper helperOnThePaidStore() throws Exception {
        // A fresh pair is made for each helper, so a signature from one test never verifies in
        // another.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Binding the billing BIND intent aimed at com.android.vending now yields paidStore, and
        // Stub.asInterface turns it straight back into the local object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), paidStore);
        // The helper gets the X.509-encoded public key in Base64, the counterpart of the private
        // key that sign() uses.
        IabHelper helper = new IabHelper(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        helper.startSetup(setup -> result = setup);
        // Draining the main looper runs the service connection and the setup callback. Without it,
        // result stays null and the assert throws.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
        return helper;
    }

    @Test
    public void theInventoryHoldsOnlyPurchasesWhoseSignatureVerifies() throws Exception {
        helperOnThePaidStore().queryInventoryAsync((queried, owned) -> inventory = owned);
        // The loop sleeps and drains the main looper until the listener sets inventory, for at
        // most about 5000 ms.
        for (int waited = 0; waited < 5000 && inventory == null; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(inventory.hasPurchase("gold_package_speaker"));
        assertEquals("device", inventory.getPurchase("gold_package_speaker").getDeveloperPayload());
        assertFalse(inventory.hasPurchase("silver_package_speaker"));
    }

    @Test
    public void thePurchaseFlowReportsOnlyAVerifiedPurchaseForItsOwnRequest() throws Exception {
        IabHelper helper = helperOnThePaidStore();
        Activity activity = Robolectric.setupActivity(Activity.class);
        IabHelper.OnIabPurchaseFinishedListener listener = (bought, what) -> {
            result = bought;
            purchase = what;
        };
        Intent signed = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GOLD)
                .putExtra("INAPP_DATA_SIGNATURE", sign(GOLD));

        helper.launchPurchaseFlow(activity, "gold_package_speaker", 10001, listener, "device");
        // 42 is not the request code the flow was started with, so the helper does not handle the
        // result and the listener is not called.
        assertFalse(helper.handleActivityResult(42, Activity.RESULT_OK, signed));
        // This result has the right code but SILVER's signature over GOLD's data. It is handled,
        // yet reported as a failure with no purchase.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK,
                new Intent(signed).putExtra("INAPP_DATA_SIGNATURE", sign(SILVER))));
        assertTrue(result.isFailure());
        assertNull(purchase);

        // A second flow is started for the correctly signed answer, which comes through as the
        // gold purchase.
        helper.launchPurchaseFlow(activity, "gold_package_speaker", 10001, listener, "device");
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, signed));
        assertTrue(result.isSuccess());
        assertEquals("gold_package_speaker", purchase.getSku());
    }
}
