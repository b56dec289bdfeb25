package de.ralvadex.development.speakerapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The phone's part in the tests: the TTS engine, the permission answer and the clock. */
final class Phone {
    private Phone() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts MainActivity as the launcher does; the TTS engine, which has a British English voice,
     * then initialises with it for Locale.US (available as a language, not for that country),
     * and writes each audio file that it is asked for. Its external storage stays where
     * MainActivity's paths, set once per class loader, point.
     */
    static ActivityController<MainActivity> main(Intent intent) {
        String m4a = ReflectionHelpers.getStaticField(MainActivity.class, "compressedFilePath");
        ShadowEnvironment.setExternalStorageDirectory(new java.io.File(m4a).getParentFile().toPath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextToSpeech tts = tts();
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        tts.setLanguage(Locale.US);
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(10);
        return controller;
    }

    static MainActivity main() {
        return main(null).get();
    }

    static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    static void answerStoragePermission(MainActivity activity, int answer) {
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{answer, answer});
        idle(10);
    }

    static void grant(MainActivity activity) {
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Whether a view on the activity's screen shows this string resource (a snackbar, say). */
    static boolean shows(Activity activity, int stringId) {
        for (int waited = 0; waited < 10000; waited += 500) {
            idle(waited == 0 ? 10 : 500);
            if (shows(activity.getWindow().getDecorView(), activity.getString(stringId))) return true;
        }
        return false;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The next activity started, past the system's permission requests. */
    static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The shown alert dialog with this message; its button is tapped. */
    static void tapInDialog(Activity activity, int messageId, int button) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing() && activity.getString(messageId)
                    .equals(shadowOf((android.app.AlertDialog) dialog).getMessage().toString())) {
                ((android.app.AlertDialog) dialog).getButton(button).performClick();
                idle(10);
                return;
            }
        }
        throw new AssertionError("no dialog says " + activity.getString(messageId));
    }

    /** Binds the unpaid store stand-in as the phone's Play Store billing service. */
    static void unpaidStore() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new android.content.ComponentName("com.android.vending", "Store"),
                new com.vending.billing.service.UnpaidStore());
    }

    static Intent chosen(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
