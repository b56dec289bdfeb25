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
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IabHelper's rules: only purchases signed with the app's key count, and only its own request. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final KeyPair keys = newKeys();
    private final Application app = RuntimeEnvironment.getApplication();
    private IabResult result;
    private Inventory inventory;
    private Purchase purchase;

    /** A store that only the tests have: it owns what it is given and sells what it is asked for. */
    private final InAppBillingService.Stub paidStore = new InAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned("gold_package_speaker", "silver_package_speaker"));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures("gold_package_speaker", "forged"));
            return owned;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }
    };

    private static KeyPair newKeys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String data(String sku) {
        return "{\"productId\":\"" + sku + "\",\"developerPayload\":\"device\"}";
    }

    private ArrayList<String> owned(String... skus) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) list.add(data(sku));
        return list;
    }

    private ArrayList<String> signatures(String... skus) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) list.add(sign(data(sku)));
        return list;
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private IabHelper helperOnThePaidStore() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Store"), paidStore);
        IabHelper helper = new IabHelper(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        helper.startSetup(setup -> result = setup);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
        return helper;
    }

    @Test
    public void theInventoryHoldsOnlyPurchasesWhoseSignatureVerifies() throws Exception {
        helperOnThePaidStore().queryInventoryAsync((queried, owned) -> inventory = owned);
        for (int waited = 0; waited < 5000 && inventory == null; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(inventory.hasPurchase("gold_package_speaker"));
        assertEquals("device", inventory.getPurchase("gold_package_speaker").getDeveloperPayload());
        assertFalse(inventory.hasPurchase("silver_package_speaker"));
    }

    @Test
    public void thePurchaseFlowReportsOnlyAVerifiedPurchaseForItsOwnRequest() {
        IabHelper helper = helperOnThePaidStore();
        Activity activity = Robolectric.setupActivity(Activity.class);
        IabHelper.OnIabPurchaseFinishedListener listener = (bought, what) -> {
            result = bought;
            purchase = what;
        };
        String gold = data("gold_package_speaker");
        Intent signed = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", gold)
                .putExtra("INAPP_DATA_SIGNATURE", sign(gold));

        helper.launchPurchaseFlow(activity, "gold_package_speaker", 10001, listener, "device");
        assertFalse(helper.handleActivityResult(42, Activity.RESULT_OK, signed));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK,
                new Intent(signed).putExtra("INAPP_DATA_SIGNATURE", sign(data("silver_package_speaker")))));
        assertTrue(result.isFailure());
        assertNull(purchase);

        helper.launchPurchaseFlow(activity, "gold_package_speaker", 10001, listener, "device");
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, signed));
        assertTrue(result.isSuccess());
        assertEquals("gold_package_speaker", purchase.getSku());
    }
}
