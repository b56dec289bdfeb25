/*
 * Runs the platform speech recognizer without a screen of its own and passes the best guess on to
 * MainActivity. onCreate starts the recognizer for a result. onActivityResult takes the first
 * match, opens MainActivity with it under the "SPEECHTOTEXT" extra, and then finishes.
 */
package de.ralvadex.development.speakerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * <h1>Speech To Text Activity</h1>
 * Asks the speech recognizer for the user's words and hands them to MainActivity.
 */
public class SpeechToTextActivity extends AppCompatActivity
{
    private static final int SPEECH_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recognizer, a different request code or missing data skips MainActivity, but
        // finish() below still closes this activity.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null)
        {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty())
            {
                Intent main = new Intent(this, MainActivity.class);
                // Only index 0 is sent. For matches "good morning" and "good mourning",
                // MainActivity gets "good morning".
                main.putExtra("SPEECHTOTEXT", matches.get(0));
                startActivity(main);
            }
        }
        finish();
    }
}
