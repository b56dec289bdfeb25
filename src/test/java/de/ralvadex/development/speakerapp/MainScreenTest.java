/*
 * Robolectric tests of MainActivity. Each test starts it through Phone.main with a working TTS
 * engine and fresh preferences. They cover restoring saved text and bar values, the storage
 * request with code 1000 and its answers, and the edit and bad-words dialogs. They also cover
 * playing, writing and sharing the m4a, auto-send, the pitch and speed bars, the menu, speech
 * input through SpeechToTextActivity and the quit dialog. Making audio is checked through the text
 * the TTS shadow was last asked to synthesize to a file.
 */
package de.ralvadex.development.speakerapp;

import static de.ralvadex.development.speakerapp.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void opensWithSavedStateAndMakesAudioOnceStorageIsGranted() {
        prefs().edit().putString("LAST_INPUT", "Saved text").putInt("PITCH", 3).putInt("SPEED", 15)
                .putBoolean("IS_CHECKBOX_CHECKED", true).commit();
        MainActivity main = main();
        assertEquals("Saved text", text(main, R.id.edit_text_main));
        assertEquals(3, ((SeekBar) main.findViewById(R.id.seekbar_pitch)).getProgress());
        assertEquals(15, ((SeekBar) main.findViewById(R.id.seekbar_speed)).getProgress());
        assertTrue(((CheckBox) main.findViewById(R.id.auto_send)).isChecked());
        // Storage is requested at start with code 1000. No denial shows while the answer is
        // pending, and the saved text is only written to audio once storage is granted.
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(shows(main, R.string.permission_denied));

        grant(main);
        assertEquals("Saved text", shadowOf(tts()).getLastSynthesizeToFileText());
    }

    @Test
    public void opensWithStartingTextAndSaysWhenStorageIsDenied() {
        MainActivity main = main();
        assertEquals(main.getString(R.string.starting_text), text(main, R.id.edit_text_main));
        answerStoragePermission(main, PackageManager.PERMISSION_DENIED);
        assertTrue(shows(main, R.string.permission_denied));
    }

    @Test
    public void editDialogPutsItsTextOnTheMainScreenAndMakesTheAudio() {
        MainActivity main = main();
        main.findViewById(R.id.edit_text_main).performClick();
        idle(10);
        TextInputFragment dialog = (TextInputFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_edit_text");
        // The delete button empties the dialog's field before the new text is typed.
        dialog.getDialog().findViewById(R.id.btn_fragment_delete).performClick();
        assertEquals("", text(dialog.getDialog(), R.id.et_fragment_main));
        ((android.widget.EditText) dialog.getDialog().findViewById(R.id.et_fragment_main)).setText("Hello world");
        dialog.getDialog().findViewById(R.id.btn_fragment_done).performClick();
        idle(10);

        assertEquals("Hello world", text(main, R.id.edit_text_main));
        assertEquals("Hello world", prefs().getString("LAST_INPUT", null));
        // "en" is saved because Phone's engine has a UK voice and is set to Locale.US, which is
        // available only as a language.
        assertEquals("en", prefs().getString("CURRENT_LANGUAGE", null));
        assertEquals("Hello world", shadowOf(tts()).getLastSynthesizeToFileText());
        assertTrue(shows(main, R.string.created_audio_file));
    }

    @Test
    public void textWithStarsBringsTheBadWordsDialogWhoseOkOpensVoiceSettings() {
        MainActivity main = main();
        // Text containing "**" shows the unblock_bad_words dialog. Its positive button opens an
        // activity in the voice search package.
        main.onTextSubmitted("what the **");
        tapInDialog(main, R.string.unblock_bad_words, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.google.android.voicesearch", nextStarted(main).getComponent().getPackageName());
    }

    @Test
    public void aFailedEngineStartLeavesTheScreenOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine reports ERROR to the init listener, and the screen must stay open.
        shadowOf(tts()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.ERROR);
        assertFalse(main.isFinishing());
    }

    @Test
    public void playSpeaksTheText() {
        MainActivity main = main();
        main.findViewById(R.id.ib_play_sound).performClick();
        assertEquals(main.getString(R.string.starting_text), shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void fabWritesTheM4aAndSharesIt() throws Exception {
        MainActivity main = main();
        grant(main);
        main.findViewById(R.id.fab).performClick();
        Intent share = chosen(nextStarted(main));
        assertEquals("audio/*", share.getType());
        android.net.Uri m4a = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(main.getContentResolver().openInputStream(m4a).available() > 0);

        // Once the text is emptied, the fab shows text_is_empty instead of sharing.
        main.onTextSubmitted("");
        main.findViewById(R.id.fab).performClick();
        assertTrue(shows(main, R.string.text_is_empty));
    }

    @Test
    public void autoSendHidesTheFabSharesAfterEachAudioAndIsKept() {
        ActivityController<MainActivity> controller = main(null);
        MainActivity main = controller.get();
        // Ticking auto-send shrinks the fab to scale 0 within 600 ms and shares at once. Granting
        // storage then makes a new audio, which is shared again.
        main.findViewById(R.id.auto_send).performClick();
        idle(600);
        assertEquals(0f, main.findViewById(R.id.fab).getScaleX(), 0.01);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());
        grant(main);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());
        // The checkbox state is in IS_CHECKBOX_CHECKED by the time the activity has stopped.
        controller.pause().stop();
        assertTrue(prefs().getBoolean("IS_CHECKBOX_CHECKED", false));
    }

    @Test
    public void pitchAndSpeedBarsSaveTheirValueAndMakeTheAudioAgain() {
        MainActivity main = main();
        SeekBar pitch = main.findViewById(R.id.seekbar_pitch);
        pitch.setProgress(15);
        // The pitch bar saves and remakes the audio only when touch tracking stops, so
        // onStopTrackingTouch is called by hand. Progress 15 is stored as 15 and as 1.6f.
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        assertEquals(15, prefs().getInt("PITCH", 0));
        assertEquals(1.6f, prefs().getFloat("PITCH_FLOAT", 0), 0.001);
        assertNotNull(shadowOf(tts()).getLastSynthesizeToFileText());

        SeekBar speed = main.findViewById(R.id.seekbar_speed);
        // The speed bar saves on the progress change itself, with no touch end. Progress 19 is
        // stored as 19 and as 3.5f.
        speed.setProgress(19);
        assertEquals(19, prefs().getInt("SPEED", 0));
        assertEquals(3.5f, prefs().getFloat("SPEED_FLOAT", 0), 0.001);
    }

    @Test
    public void menuItemsStartWhatTheyName() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted(main).getAction());
        shadowOf(main).clickMenuItem(R.id.speech_to_text_settings);
        assertEquals("com.google.android.voicesearch", nextStarted(main).getComponent().getPackageName());
        shadowOf(main).clickMenuItem(R.id.upgrade);
        // The upgrade item opens PurchaseActivity and passes the current main text as MAIN_TEXT.
        Intent shop = nextStarted(main);
        assertEquals(PurchaseActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(main.getString(R.string.starting_text), shop.getStringExtra("MAIN_TEXT"));
        shadowOf(main).clickMenuItem(R.id.share);
        assertEquals(main.getString(R.string.check_this_app), chosen(nextStarted(main)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void spokenWordsComeBackAsTheMainText() {
        ActivityController<MainActivity> controller = main(null);
        controller.get().findViewById(R.id.ib_speak_now).performClick();
        // The intent MainActivity starts is given to a real SpeechToTextActivity, which asks the
        // recognizer. Of two matches, only the first comes back.
        SpeechToTextActivity speech = Robolectric.buildActivity(SpeechToTextActivity.class,
                nextStarted(controller.get())).setup().get();
        Intent recognize = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        Intent words = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("good morning", "good mourning")));
        shadowOf(speech).receiveResult(recognize, android.app.Activity.RESULT_OK, words);
        assertTrue(speech.isFinishing());
        // Delivering the resulting intent to the running MainActivity puts the spoken words into
        // the main text.
        controller.newIntent(nextStarted(speech));
        assertEquals("good morning", text(controller.get(), R.id.edit_text_main));
    }

    @Test
    public void backAsksAndOkQuits() {
        MainActivity main = main();
        main.onBackPressed();
        // Back only asks first; the activity finishes once OK in the quit dialog is tapped.
        tapInDialog(main, R.string.quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
