/*
 * Robolectric tests of the ads. Each test resets the static ad flags, drives MainActivity through
 * Phone's helpers and looks for a showing dialog with the text "Ad". A free user sees it on the
 * fourth audio, and a silver buyer never does. A session package bought in PurchaseActivity turns
 * ads off and shows its notice on MainActivity only once.
 */
package de.ralvadex.development.speakerapp;

import static de.ralvadex.development.speakerapp.Phone.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial for free users, and the rewarded video that turns ads off. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void newSession() {
        // These statics live as long as the class loader, not one test, so each test starts from
        // free ads with no pending notice.
        MainActivity.adsDisabled = false;
        MainActivity.showAdsNotice = false;
    }

    private static boolean adShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is still showing and has a visible text view
            // containing "Ad".
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), "Ad")) return true;
        }
        return false;
    }

    /** Makes the audio once more with each new text, as the ad counter counts, and waits for the ad. */
    private static void makeAudio(MainActivity main, String text) {
        main.onTextSubmitted(text);
        idle(2000);
    }

    @Test
    public void aFreeUserSeesTheInterstitialWhenTheFourthAudioIsMade() {
        MainActivity main = main();
        // Granting storage makes the first audio from the starting text, so "two" to "four" bring
        // the count to four.
        grant(main);
        idle(2000);
        makeAudio(main, "two");
        makeAudio(main, "three");
        assertFalse(adShown());
        makeAudio(main, "four");
        assertTrue(adShown());
    }

    @Test
    public void aSilverUserSeesNoAds() {
        prefs().edit().putBoolean("SILVER_PACKAGE", true).commit();
        MainActivity main = main();
        for (String text : new String[]{"one", "two", "three", "four"}) makeAudio(main, text);
        assertFalse(adShown());
    }

    @Test
    public void theSessionVideoTurnsAdsOffAndTheMainScreenSaysSoOnce() {
        unpaidStore();
        ActivityController<MainActivity> main = main(null);
        // MainActivity is paused while the shop is open, as when the user leaves it. Later it is
        // resumed with the intent the shop starts on back.
        main.pause();
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("MAIN_TEXT", "one")).setup().get();
        idle(10);
        shop.findViewById(R.id.session_package_card).performClick();
        idle(10);
        assertEquals(shop.getString(R.string.ads_deactivated_session), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        shop.onBackPressed();
        main.newIntent(nextStarted(shop)).resume();
        assertTrue(shows(main.get(), R.string.ads_deactivated_session));
        for (String text : new String[]{"two", "three", "four"}) makeAudio(main.get(), text);
        assertFalse(adShown());
        // A second pause and resume must not show the session notice again.
        main.pause().resume();
        assertFalse(shows(main.get(), R.string.ads_deactivated_session));
    }
}
