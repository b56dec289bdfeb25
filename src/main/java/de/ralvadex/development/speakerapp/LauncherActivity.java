/*
 * On the first launch, as read from a stored preference, shows the launcher fragment and asks the
 * TTS engine to check its voice data. On later launches it goes straight to MainActivity. The
 * check's answer arrives in onActivityResult. If voice data passes, the logos animate and
 * MainActivity opens after two seconds. Otherwise the user is sent to install voice data or to app
 * settings, and returnedFromSettings makes onResume restart this activity so the check runs again.
 * All delayed steps go through one shared handler, which onDestroy empties so no step runs after
 * the activity is gone.
 */
package de.ralvadex.development.speakerapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * <h1>Launcher Activity</h1>
 * Is shown on first app start while TTS is being initialised.
 */
public class LauncherActivity extends AppCompatActivity
{
    // Check if user returned from looking for TTS in settings.
    private boolean returnedFromSettings = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Check if this is the first run of the app.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true means a missing key counts as a first run.
        boolean firstLoad = preferences.getBoolean("FIRSTLOAD", true);

        // If it is the first run, start the init process.
        if (firstLoad)
        {
            // Instantiate LauncherFragment for the first time.
            if (savedInstanceState == null)
            {
                // When savedInstanceState is not null the fragment manager restores the fragment
                // itself, so adding it again would stack a second copy in the container.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new LauncherFragment())
                        .commit();
            }

            // Check if TTS is available.
            try
            {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // The engine's answer comes back in onActivityResult under MY_DATA_CHECK_CODE.
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            }
            catch (ActivityNotFoundException e)
            {
                // When no activity handles the check action, only this toast appears and the
                // launcher stays on screen with no further step.
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.no_tts), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing here keeps Back in MainActivity from returning to this screen.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set only after leaving for an install or settings screen. On return the activity
        // relaunches itself with its own intent, so onCreate repeats the TTS check. The new
        // instance starts with the flag false.
        if (returnedFromSettings)
        {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A null token matches every pending runnable, so none of the delayed navigations fire
        // after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After looking for tts.
        if (requestCode == MY_DATA_CHECK_CODE)
        {
            // Voice data was found.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // The fade starts at once, while the text change and the jump to MainActivity wait
                // 2000 ms, the same length as the animations.
                animateLogos();

                // Declared final so the anonymous Runnable can capture it.
                final TextView statusText = (TextView) findViewById(R.id.tv_fragment_main_1);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        statusText.setText(getResources().getString(R.string.positive));

                        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
            }
            // Voice data was not found.
            else
            {
                final TextView view = (TextView) findViewById(R.id.tv_fragment_main_1);
                view.setText(getResources().getString(R.string.download_if_not_available));

                // Offer to install TTS data.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        Intent installIntent = new Intent();
                        PackageManager packageManager = getPackageManager();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        // Returns null when no activity accepts the install action as a default
                        // handler. In that case the code falls back to the settings path.
                        ResolveInfo resolveInfo = packageManager.resolveActivity(
                                installIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        // No activity is available to install TTS data.
                        if (resolveInfo == null)
                        {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.not_available),
                                    Toast.LENGTH_LONG).show();

                            // Open the settings of the TTS engine instead.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        Intent intent = new Intent(Settings.
                                                ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Opens the app details screen of one fixed engine package
                                        // in a new task. The flag set after it makes onResume
                                        // restart the check when the user comes back.
                                        intent.setData(Uri.parse("package:com.google.android.tts"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        returnedFromSettings = true;
                                    }
                                    catch (ActivityNotFoundException e)
                                    {
                                        // If that details screen cannot be resolved, the general
                                        // app list opens instead and this activity finishes, so no
                                        // restart happens on return.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }, 3000);
                        }
                        // Install activity is available.
                        else
                            {
                            // Start install intent to download TTS.
                            startActivity(installIntent);

                            // Flag to be read when user returns.
                            returnedFromSettings = true;
                        }
                    }
                }, 2000);
                // Runs right away, before the 2000 ms install step posted above.
                animateLogos();
            }
        }

    }

    /**
     * Loading circle turns into the full Logo.
     */
    private void animateLogos()
    {
        ProgressBar bar1 = (ProgressBar) findViewById(R.id.progress_bar_fragment_main_1);
        ProgressBar bar2 = (ProgressBar) findViewById(R.id.progress_bar_fragment_main_2);
        ImageView orange = (ImageView) findViewById(R.id.iv_launcher_orange);
        ImageView blue = (ImageView) findViewById(R.id.iv_launcher_blue);

        // All four fades run together over 2000 ms. The first bar and the blue image go to fully
        // opaque, while the second bar and the orange image go to fully transparent.
        bar1.animate().alpha(1f).setDuration(2000);
        bar2.animate().alpha(0f).setDuration(2000);
        orange.animate().alpha(0f).setDuration(2000);
        blue.animate().alpha(1f).setDuration(2000);
    }

    /**
     * Initialises Launcher Fragment.
     */
    public static class LauncherFragment extends Fragment
    {
        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public LauncherFragment()
        {

        }

        /**
         * Passing false leaves attaching the view to the fragment manager, which places it into
         * the container.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate UI layout and return
            return inflater.inflate(R.layout.fragment_launcher, container, false);
        }
    }

    /*
     * Constant defining which callback this is.
     */
    private static final int MY_DATA_CHECK_CODE = 0;
}
