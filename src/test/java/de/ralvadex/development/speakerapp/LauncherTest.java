/*
 * Robolectric tests of how LauncherActivity starts. On a first start it asks the TTS engine to
 * check its voice data. The tests answer that check to cover the pass path and the fail path, with
 * and without an installer. They also cover a phone without any TTS engine and a later start that
 * skips the check through the FIRSTLOAD preference. Each test reads what the launcher started,
 * showed or toasted after moving the main looper's clock.
 */
package de.ralvadex.development.speakerapp;

import static de.ralvadex.development.speakerapp.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The first start, with and without voice data, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Sets up the launcher, asserts that its first request for a result is the voice data check,
     * and answers it with the given code and an empty intent.
     */
    private static ActivityController<LauncherActivity> launcherAnswering(int checkResult) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        Intent check = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(launcher).receiveResult(check, checkResult, new Intent());
        return controller;
    }

    @Test
    public void firstStartWithVoiceDataSwapsTheLogosAndOpensTheMainScreen() {
        LauncherActivity launcher = launcherAnswering(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS).get();
        // The logo swap and the move to MainActivity come after a delay, so the clock is moved 2
        // seconds first.
        idle(2000);
        assertEquals(launcher.getString(R.string.positive), text(launcher, R.id.tv_fragment_main_1));
        assertEquals(1f, launcher.findViewById(R.id.iv_launcher_blue).getAlpha(), 0.01);
        assertEquals(0f, launcher.findViewById(R.id.iv_launcher_orange).getAlpha(), 0.01);
        assertEquals(MainActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutVoiceDataTheInstallScreenOpensAndBackRestartsTheLauncher() {
        // Registers an activity for ACTION_INSTALL_TTS_DATA so the launcher finds an installer to
        // start.
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.example.tts";
        installer.activityInfo.name = "com.example.tts.Install";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        ActivityController<LauncherActivity> controller = launcherAnswering(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        LauncherActivity launcher = controller.get();
        assertEquals(launcher.getString(R.string.download_if_not_available), text(launcher, R.id.tv_fragment_main_1));
        idle(2000);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted(launcher).getAction());

        // Coming back from the installer, as a pause then a resume, makes the launcher finish and
        // start itself again.
        controller.pause().resume();
        assertTrue(launcher.isFinishing());
        assertEquals(LauncherActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void withoutAnInstallerTheEngineSettingsOpen() {
        LauncherActivity launcher = launcherAnswering(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL).get();
        idle(2000);
        assertEquals(launcher.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
        // The settings screen opens later than the toast, so the clock moves 3 more seconds.
        idle(3000);
        Intent settings = nextStarted(launcher);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings open on the app details page of the Google TTS engine's package.
        assertEquals("package:com.google.android.tts", settings.getDataString());
    }

    @Test
    public void withoutTtsTheLauncherSaysSo() {
        // With activity checking on, starting an activity that nothing resolves throws, as on a
        // phone with no TTS engine. The test expects the no_tts toast rather than a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_tts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterStartsGoStraightToTheMainScreen() {
        // FIRSTLOAD set to false marks a later start, so no voice data check is made.
        prefs().edit().putBoolean("FIRSTLOAD", false).commit();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
