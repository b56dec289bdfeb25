/*
 * Checks the shop screen on Robolectric. It opens once its inventory arrives, and a gold tap ends
 * in an error rather than a purchase. Back returns the typed text to the main screen, and the main
 * screen stores package flags it is handed in an intent. Setup fails plainly when unpaidStore() is
 * not called. shop() builds the activity with a text extra, then advances the clock until the wait
 * screen stops showing.
 */
package de.ralvadex.development.speakerapp;

import static de.ralvadex.development.speakerapp.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shop, with the unpaid store stand-in as the phone's Play Store. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static PurchaseActivity shop() {
        unpaidStore();
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("MAIN_TEXT", "my text")).setup().get();
        // The loop waits on the wait screen's visibility, not for a fixed time. waited counts the
        // milliseconds handed to idle, so the loop stops after at most 500 steps of 10. It returns
        // the shop even if the screen is still up, and the test's asserts catch that.
        for (int waited = 0; waited < 5000 && shop.findViewById(R.id.wait_screen).getVisibility() == View.VISIBLE; waited += 10) {
            idle(10);
        }
        return shop;
    }

    @Test
    public void theShopOpensAfterTheInventoryAndAGoldTapIsNotBought() {
        PurchaseActivity shop = shop();
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.wait_screen).getVisibility());
        assertTrue(shop.findViewById(R.id.gold_package_card).isClickable());
        assertTrue(shop.findViewById(R.id.silver_package_card).isClickable());

        // The tap must end in an error dialog, not a purchase, and the shop must not be left
        // behind the wait screen afterwards.
        shop.findViewById(R.id.gold_package_card).performClick();
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message doubles as the failure text, so an unexpected error shows up in the report.
        assertTrue(error, error.startsWith("Error: Error purchasing"));
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.wait_screen).getVisibility());
    }

    @Test
    public void backHandsTheTextToTheMainScreen() {
        PurchaseActivity shop = shop();
        shop.onBackPressed();
        Intent back = nextStarted(shop);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        ActivityController<MainActivity> main = main(null);
        // The intent from back is delivered as a new intent to a running main screen; "my text" is
        // the extra set in shop().
        main.newIntent(back);
        assertEquals("my text", text(main.get(), R.id.edit_text_main));
        assertFalse(prefs().getBoolean("SILVER_PACKAGE", false));
    }

    @Test
    public void theMainScreenKeepsThePackagesItIsHanded() {
        ActivityController<MainActivity> main = main(null);
        main.newIntent(new Intent().putExtra("MAIN_TEXT", "x").putExtra("SILVER_PACKAGE", true));
        assertTrue(prefs().getBoolean("SILVER_PACKAGE", false));
        assertFalse(prefs().getBoolean("GOLD_PACKAGE", false));
        main.newIntent(new Intent().putExtra("MAIN_TEXT", "x").putExtra("GOLD_PACKAGE", true));
        assertTrue(prefs().getBoolean("GOLD_PACKAGE", false));
    }

    @Test
    public void withoutAStoreTheShopSaysBillingIsUnavailable() {
        // unpaidStore() is not called here, so setup fails and the wait screen stays up. A tap on
        // the gold card still answers with the purchase error.
        PurchaseActivity shop = Robolectric.setupActivity(PurchaseActivity.class);
        idle(10);
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.startsWith("Error: Problem setting up in-app billing"));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.wait_screen).getVisibility());
        shop.findViewById(R.id.gold_package_card).performClick();
        error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.startsWith("Error: Error purchasing"));
    }
}
