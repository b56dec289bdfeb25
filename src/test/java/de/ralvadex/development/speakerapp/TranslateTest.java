/*
 * Tests translation from the main screen against the local TranslatorServer, started before every
 * test, with German registered as an available voice language. openTranslateDialog submits text,
 * taps translate and returns the dialog fragment, or null when the app refused to open it. pick
 * taps a flag, then runs the main looper one task at a time and collects each new snackbar text
 * until the created-audio message appears. The tests cover a known sentence, unknown words, a
 * network failure forced through a proxy, the dialog's refusal cases, hidden languages, and the
 * countdown for a free user against a gold one.
 */
package de.ralvadex.development.speakerapp;

import static de.ralvadex.development.speakerapp.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import translator.TranslatorServer;

/** Translation, through the translator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    @Before
    public void startTranslator() throws Exception {
        // start() returns at once when a server is already up or the port is taken, so it may run
        // before every test.
        TranslatorServer.start();
        // Only Germany is registered, which is why the German flag shows and the Japanese one is
        // gone in the dialog test.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
    }

    private static TranslateFragment openTranslateDialog(MainActivity main, String text) {
        main.onTextSubmitted(text);
        main.findViewById(R.id.ib_translate).performClick();
        idle(10);
        // This is null when the app refused to open the dialog, as
        // theDialogOpensOnlyForTextThatMayBeTranslated checks.
        return (TranslateFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_translate");
    }

    /** Taps the flag; runs the main thread task by task until the audio is made; returns the messages. */
    private static List<String> pick(MainActivity main, String text, int flag) throws InterruptedException {
        TranslateFragment dialog = openTranslateDialog(main, text);
        idle(3000); // the user looks at the flags while the audio message goes
        dialog.getDialog().findViewById(flag).performClick();
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // waited counts only the sleeps taken while the looper is idle, which gives background
        // work up to 10000 ms to post its results. Running one task at a time lets each snackbar
        // text be read before the next one replaces it. The loop stops once the created-audio
        // message is seen, and the list is returned either way.
        for (int waited = 0; waited < 10000 && !seen.contains(main.getString(R.string.created_audio_file)); ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                waited += 10;
            } else {
                looper.runOneTask();
                TextView message = main.findViewById(android.support.design.R.id.snackbar_text);
                // Repeats are skipped, so seen holds each distinct message once, in the order it
                // first appeared.
                if (message != null && !seen.contains(message.getText().toString())) seen.add(message.getText().toString());
            }
        }
        idle(100);
        return seen;
    }

    @Test
    public void aKnownSentenceIsTranslatedWithItsFlagAndVoice() throws Exception {
        MainActivity main = main();
        pick(main, "Good morning my friend", R.id.german);
        // The expected text is the word-by-word result that TranslatorServer.translate gives, with
        // the first word's capital carried over.
        assertEquals("Gut morgen mein freund", text(main, R.id.edit_text_main));
        ImageButton translate = main.findViewById(R.id.ib_translate);
        // Besides the text, the translate button takes the German flag drawable, and the voice
        // switches to German.
        assertEquals(R.drawable.german, shadowOf(translate.getDrawable()).getCreatedFromResId());
        assertEquals(Locale.GERMAN, shadowOf(tts()).getCurrentLanguage());
    }

    @Test
    public void unknownTextIsNotTranslatable() throws Exception {
        MainActivity main = main();
        // The server hands unknown words back unchanged; the app then reports not_translatable and
        // keeps the text as typed.
        assertTrue(pick(main, "Xyzzy plugh", R.id.german).contains(main.getString(R.string.not_translatable)));
        assertEquals("Xyzzy plugh", text(main, R.id.edit_text_main));
    }

    @Test
    public void aFailedTranslationKeepsTheTextAndSaysSo() throws Exception {
        MainActivity main = main();
        ProxySelector direct = ProxySelector.getDefault();
        // A proxy on port 1 of the local host makes the request fail to connect. The default
        // selector is JVM-wide, so it is restored in finally before any later test runs.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            assertTrue(pick(main, "Good morning", R.id.german).contains(main.getString(R.string.not_translated)));
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals("Good morning", text(main, R.id.edit_text_main));
    }

    @Test
    public void theDialogOpensOnlyForTextThatMayBeTranslated() {
        MainActivity main = main();
        // Each case returns no dialog and shows its own message: first empty text, then a
        // 53-character sentence, then a valid "Hello" with no active network.
        assertNull(openTranslateDialog(main, ""));
        assertTrue(shows(main, R.string.text_is_empty));
        assertNull(openTranslateDialog(main, "This sentence is rather longer than fifty characters."));
        assertTrue(shows(main, R.string.max_chars));
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(openTranslateDialog(main, "Hello"));
        assertTrue(shows(main, R.string.no_internet));
    }

    @Test
    public void theDialogHidesLanguagesTheVoiceLacksAndItsButtonOpensTtsSettings() {
        MainActivity main = main();
        TranslateFragment dialog = openTranslateDialog(main, "Hello");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.german).getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.japanese).getVisibility());
        // The button starts the system TTS settings by intent action, which nextStarted then
        // reads.
        dialog.getDialog().findViewById(R.id.fab_translate).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted(main).getAction());
    }

    @Test
    public void aFreeUserWaitsFromTheSecondTranslationAndTheCountdownOpensTheShop() throws Exception {
        MainActivity main = main();
        // The first translation goes through with no countdown. The second, back from German to
        // English, still translates but then shows the countdown, and tapping the countdown starts
        // the shop.
        pick(main, "Hello my friend", R.id.german);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_translate).getVisibility());
        pick(main, "Hallo mein freund", R.id.english);
        assertEquals("Hello my friend", text(main, R.id.edit_text_main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_translate).getVisibility());
        main.findViewById(R.id.tv_translate).performClick();
        assertEquals(PurchaseActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aGoldUserNeverWaits() throws Exception {
        // The flag is committed before main() builds the activity, so it is in the preferences
        // from the start; both translations then pass without a countdown.
        prefs().edit().putBoolean("GOLD_PACKAGE", true).commit();
        MainActivity main = main();
        pick(main, "Hello my friend", R.id.german);
        pick(main, "Hallo mein freund", R.id.english);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_translate).getVisibility());
    }
}
