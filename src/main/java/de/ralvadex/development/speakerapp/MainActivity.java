/*
 * Main screen of a text-to-speech app. Each edit of the text field saves the text and source
 * language to preferences and synthesizes the text to a WAV file; sharing converts that WAV to AAC
 * in an M4A container and offers it through a chooser. The translate button opens a language
 * picker; the chosen language runs TranslateTask, which fetches a token, calls the translation
 * endpoint on a background thread, replaces the text and then switches the TTS locale. Two
 * seekbars map their positions to pitch and speech rate, which are stored and applied on release.
 * Interstitial ads, character limits and a post-translation countdown depend on the gold and
 * silver package flags.
 */
package de.ralvadex.development.speakerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * This is where all actions take place
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, TextWatcher, SeekBar.OnSeekBarChangeListener,
		TextInputFragment.TextInputListener, TranslateFragment.OnTranslateInteractionListener {
	/**
	 * Fixed WAV path at the external storage root; generateAudio writes it through TTS and
	 * shareAudio reads it back for conversion, so both need the storage permissions requested in
	 * requestPermissions.
	 */
	private static final String audioFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "speaker_audio.wav";
	/**
	 * Output of convertToAac, deleted and rewritten on every share and exposed to other apps
	 * through the FileProvider authority built from the package name plus ".fileprovider".
	 */
	private static final String compressedFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "speaker_compressed.m4a";
	/**
	 * Package flags are loaded from preferences in onCreate and raised in onNewIntent, where gold
	 * always sets silver too. They pick the translation character limit (50 free, 100 silver, 200
	 * gold), which countdown runs and whether ads load.
	 */
	private static boolean goldPackage = false;
	private static boolean silverPackage = false;
	/**
	 * Read in onResume, generateAudio and onDestroy; onDestroy resets it to false, so a
	 * disabled-ads state lasts only until the activity is destroyed.
	 */
	public static boolean adsDisabled = false;
	/**
	 * Consumed once in onResume: when ads are disabled the notice is shown and this flag is
	 * cleared so it does not repeat.
	 */
	public static boolean showAdsNotice = false;
	private SharedPreferences preferences;
	private CheckBox autoSendCheckBox;
	/**
	 * Last values mapped in onProgressChanged; they reach the TTS engine only in
	 * onStopTrackingTouch, and stay 0 until a seekbar has moved in this instance.
	 */
	private float speechRate;
	private float pitchValue;
	/**
	 * Mirrors the auto-send checkbox; persisted as IS_CHECKBOX_CHECKED in onStop, restored in
	 * onCreate and pushed back onto the checkbox in onResume.
	 */
	private boolean autoSend;
	private FloatingActionButton fab;
	private InterstitialAd interstitialAd;
	private ImageButton translateButton;
	private TextView translateLabel;
	private EditText inputText;
	private TextToSpeech tts;
	/**
	 * Single dialog field shared by every flow: each flow dismisses whatever is showing before
	 * showing its own. initTts creates the first one, so the unconditional dismiss calls in
	 * requestPermissions and generateAudio find an instance.
	 */
	private ProgressDialog progressDialog;
	private AudioManager audioManager;
	/**
	 * Music-stream volume captured in onCreate before it is raised, and restored in onDestroy.
	 */
	private int originalVolume;
	private Handler handler;
	/**
	 * Incremented after each translation and decremented again by the failure and unchanged-text
	 * paths in switchLanguage; its parity decides whether onPreExecute starts a countdown.
	 */
	private int translationCounter = 0;
	/**
	 * Written on the background thread by translateText, checked in switchLanguage and consumed
	 * and cleared in onPostExecute on the UI thread.
	 */
	private String translatedText = "";
	/**
	 * Incremented after each delayed ad check in generateAudio; the ad is only shown when it is
	 * above 1 and a multiple of 3.
	 */
	private int adCounter = 0;
	/**
	 * Source language for the next translation. onInit sets it from CURRENT_LANGUAGE or the
	 * default locale, each successful translation replaces it with the target code, and
	 * afterTextChanged saves it with the text.
	 */
	private String languageCode = "";

	/**
	 * Countdown for silver users: 30 s with a tick each second that shows whole seconds left;
	 * integer division truncates, so 29999 ms shows "29". onFinish restores the translate button.
	 */
	CountDownTimer silverTimer = new CountDownTimer(30000, 1000) {
		public void onTick(long millisUntilFinished) {
			showTranslateLabel("" + millisUntilFinished / 1000);
		}

		public void onFinish() {
			hideTranslateLabel();
		}
	};
	/**
	 * Same countdown for users with neither package, lasting 60 s.
	 */
	CountDownTimer standardTimer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			showTranslateLabel("" + millisUntilFinished / 1000);
		}

		public void onFinish() {
			hideTranslateLabel();
		}
	};

	/**
	 * Translate text into the user's selected language
	 */
	private class TranslateTask extends AsyncTask<String, Void, Void> {

		/**
		 * Runs on a worker thread, so the network calls in switchLanguage stay off the UI thread;
		 * that method posts every view change back with runOnUiThread.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// The parameter is the language name picked in the translate dialog, such as "GERMAN".
			switchLanguage(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs before onPostExecute increments the counter, so with counter 0 no
			// timer starts and with counter 1 one does: every second translation shows a
			// countdown. Gold users never get one; silver users get the 30 s timer.
			if (translationCounter % 2 != 0 && !goldPackage) {
				if (!silverPackage) {
					standardTimer.start();
				} else {
					silverTimer.start();
				}
			}
			// execute calls onPreExecute synchronously on the UI thread, so this dialog already
			// exists when onLanguageSelected calls changeLanguage right afterwards, which
			// dismisses it and shows its own.
			progressDialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.loading),
					getResources().getString(R.string.translating), true);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Empty output means the name was unknown or translation threw, so the current text is
			// kept. setText fires afterTextChanged, which saves the new text and regenerates
			// audio.
			if (!translatedText.isEmpty()) inputText.setText(translatedText);
			// Cleared so the next switchLanguage call starts from an empty result and its
			// unchanged-text check does not compare against stale output.
			translatedText = "";
			// Always incremented; the failure paths in switchLanguage post a decrement before this
			// runs, so a failed translation leaves the parity unchanged.
			translationCounter++;
		}
	}

	/**
	 * Adjust tts audio pitch
	 *
	 * @param pitch value between 0.0 and 2.0
	 */
	private void applyPitch(float pitch) {
		// 1.0 is the engine's normal pitch; stored values come from PITCH_FLOAT, which
		// onProgressChanged fills with 0.1 to 2.0.
		tts.setPitch(pitch);
	}

	/**
	 * Animate the send button
	 *
	 * @param scaleX     x direction
	 * @param scaleY     y direction
	 * @param duration   duration
	 * @param interpol   interpolator to use
	 */
	private void animateFab(float scaleX, float scaleY, int duration, Interpolator interpol) {
		// A scale of 0 hides the send button while auto-send is checked, and 1 brings it back. The
		// view animator starts by itself on the next frame, so no start call is needed.
		fab.animate()
				.scaleX(scaleX)
				.scaleY(scaleY)
				.setDuration(duration)
				.setInterpolator(interpol);
	}

	/**
	 * Change the tts language
	 *
	 * @param pair the language and a name for the language
	 */
	private void changeLanguage(final Pair<Locale, String> pair) {
		// Both the country-specific and the language-only result count as usable; any other result
		// only shows a snackbar.
		if (tts.isLanguageAvailable(pair.first) == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| tts.isLanguageAvailable(pair.first) == TextToSpeech.LANG_AVAILABLE) {
			// Replaces the translating dialog from TranslateTask.onPreExecute with a
			// language-loading dialog naming the language.
			progressDialog.dismiss();
			progressDialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.just_a_second),
					getResources().getString(R.string.loading) + " " + pair.second, true);
			// The thread only posts back to the UI thread, so setLanguage and the dismiss both run
			// on the main thread after the new dialog has been queued for display.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							tts.setLanguage(pair.first);
							progressDialog.dismiss();
						}
					});
				}
			});
			thread.start();
		} else {
			Snackbar.make(fab, getResources().getString(R.string.language_not_available) + " " + pair.second + " "
					+ getResources().getString(R.string.language_not_available2), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Show message to user
	 *
	 * @param text   text to display
	 * @param length length of time to display
	 */
	private void showSnackbar(String text, int length) {
		// The snackbar is anchored to the send button, which it uses to find its parent layout.
		Snackbar sb = Snackbar.make(fab, text, length);
		if (!sb.isShown()) {
			sb.show();
		}
	}

	/**
	 * Sends a translation request to the Microsoft translator api
	 *
	 * @param fromLang 2-letter-represantation of the input text language
	 * @param toLang 2-letter-represantation of the output text language
	 */
	private void translateText(String fromLang, String toLang) {
		try {
			// A fresh token is fetched on every call and sent URL-encoded as the appid parameter
			// with a "Bearer " prefix. The trimmed text is URL-encoded, while the two language
			// codes are inserted unencoded. fromLang is the previous languageCode.
			String apiUrl = String.format("https://api.microsofttranslator.com/v2/http.svc/Translate?appid=%s&text=%s&from=%s&to=%s",
					URLEncoder.encode("Bearer " + fetchToken(), "UTF-8"),
					URLEncoder.encode(inputText.getText().toString().trim(), "UTF-8"),
					fromLang, toLang);
			URL url = new URL(apiUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/xml");
			// A failing HTTP status makes getInputStream throw, which reaches the catch below.
			InputStream inputStream = connection.getInputStream();
			translatedText = IOUtils.toString(inputStream, "UTF-8");
			inputStream.close();
			connection.disconnect();
			// The response body is a single XML string element: the wrapper tags are stripped and
			// the five XML entities unescaped. &amp; comes last so that "&amp;lt;" ends as "&lt;"
			// and not "<".
			translatedText = translatedText.replaceAll("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
			translatedText = translatedText.replaceAll("</string>", "");
			translatedText = translatedText.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&amp;", "&");
			translatedText = translatedText.trim();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so that switchLanguage's catch restores the original text and reports the
			// failure.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adjust tts audio rate or speed
	 *
	 * @param rate speech rate
	 */
	private void setSpeechRate(float rate) {
		// 1.0 is the engine's normal rate; onProgressChanged produces values from 0.1 to 3.5.
		tts.setSpeechRate(rate);
	}

	/**
	 * Convert wav to aac using the AAC codec
	 * @param wavFilePath path to speaker wav audiofile
	 */
	private void convertToAac(String wavFilePath) {
		// Feeds the bytes of the WAV file, from its first byte, to an AAC encoder as 16-bit mono
		// PCM at 22050 Hz and muxes the encoded frames into an MPEG-4 file at compressedFilePath.
		// It runs synchronously on the calling thread.
		try {
			File inputFile = new File(wavFilePath);
			FileInputStream fis = new FileInputStream(inputFile);

			File outputFile = new File(compressedFilePath);
			// Deleted first so the muxer always writes a fresh file and a previous share never
			// mixes into the new one.
			if (outputFile.exists()) outputFile.delete();

			MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(),
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			// AAC-LC, mono, 22050 Hz, 320000 bit/s, with input buffers capped at 16384 bytes; the
			// timestamp formula below relies on this sample rate and channel count.
			String outputFormat = MediaFormat.MIMETYPE_AUDIO_AAC;
			int sampleRate = 22050;
			int channels = 1;

			MediaFormat format = MediaFormat.createAudioFormat(outputFormat, sampleRate, channels);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 320000);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			MediaCodec codec = MediaCodec.createEncoderByType(outputFormat);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			// Legacy buffer arrays, indexed by the buffer numbers that the dequeue calls return.
			ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
			// Holds one chunk per input buffer; each read asks for dstBuf.limit() bytes, which
			// after clear() is the input buffer's capacity.
			byte[] tempBuffer = new byte[22050];
			boolean hasMoreData = true;
			double presentationTimeUs = 0;
			int audioTrackIdx = 0;
			int totalBytesRead = 0;
			// Each pass fills every input buffer the codec will take and then drains output until
			// none is ready. The loop ends once the last dequeued output carried exactly the
			// end-of-stream flag.
			do {
				int inputBufIndex = 0;
				// dequeueInputBuffer waits up to 5000 µs and returns -1 when no buffer frees up,
				// which ends this pass of filling.
				while (inputBufIndex != -1 && hasMoreData) {
					inputBufIndex = codec.dequeueInputBuffer(5000);

					if (inputBufIndex >= 0) {
						ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
						dstBuf.clear();

						int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
						// At end of file an empty buffer is queued with the end-of-stream flag, so
						// the encoder flushes and its final output carries the flag the outer loop
						// waits for.
						if (bytesRead == -1) {
							hasMoreData = false;
							codec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							totalBytesRead += bytesRead;
							dstBuf.put(tempBuffer, 0, bytesRead);
							codec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);
							// Timestamp for the next chunk from the bytes consumed: two bytes per
							// mono sample. After 44100 bytes that gives 22050 samples, i.e.
							// 1000000 µs; the long literal keeps the product from overflowing int.
							presentationTimeUs = 1000000l * (totalBytesRead / 2) / sampleRate;
						}
					}
				}
				int outputBufIndex = 0;
				// Drains until the codec reports nothing ready within 5000 µs; the format-changed
				// case below is handled inside this same loop.
				while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, 5000);
					if (outputBufIndex >= 0) {
						ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
						encodedData.position(outBuffInfo.offset);
						encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

						// Codec-config buffers are released without being written, because the
						// muxer takes that data from the output format added as its track.
						if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
							codec.releaseOutputBuffer(outputBufIndex, false);
						} else {
							muxer.writeSampleData(audioTrackIdx, codecOutputBuffers[outputBufIndex], outBuffInfo);
							codec.releaseOutputBuffer(outputBufIndex, false);
						}
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// The format-changed result comes before the first encoded frame; the
						// muxer needs its track added and must be started before writeSampleData.
						audioTrackIdx = muxer.addTrack(codec.getOutputFormat());
						muxer.start();
					}
				}
			} while (outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

			// muxer.stop finalizes the MPEG-4 file; the input stream and codec are released first.
			fis.close();
			codec.stop();
			codec.release();
			muxer.stop();
			muxer.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load a drawable resource
	 *
	 * @param id id of drawable
	 * @return the drawable requested
	 */
	private Drawable getDrawableById(int id) {
		// Theme-aware getDrawable with no theme, used for the flag images.
		return getResources().getDrawable(id, null);
	}

	/**
	 * Translate the input text into the given language and show its flag
	 *
	 * @param language name of the target language, e.g. "ENGLISH"
	 */
	private void switchLanguage(String language) {
		// Taken before the network call so the failure path can put the text back.
		final String inputBackup = inputText.getText().toString();
		try {
			// Two steps: the language name becomes an index, and the index picks the target code
			// and flag. An unknown name leaves -1, no case matches, nothing is sent and
			// translatedText stays empty.
			int switchLang = -1;
			switch (language) {
				case "ENGLISH":
					switchLang = 0;
					break;
				case "GERMAN":
					switchLang = 1;
					break;
				case "SPANISH":
					switchLang = 2;
					break;
				case "FRENCH":
					switchLang = 3;
					break;
				case "ITALIAN":
					switchLang = 4;
					break;
				case "BRAZILIAN":
					switchLang = 5;
					break;
				case "RUSSIAN":
					switchLang = 6;
					break;
				case "JAPANESE":
					switchLang = 7;
					break;
				case "KOREAN":
					switchLang = 8;
					break;
				case "HINDI":
					switchLang = 9;
					break;
				case "INDONESIAN":
					switchLang = 10;
					break;
				case "DUTCH":
					switchLang = 11;
					break;
				case "ARABIC":
					switchLang = 12;
					break;
				case "CHINESE":
					switchLang = 13;
					break;
				case "POLISH":
					switchLang = 14;
					break;
				case "GREEK":
					switchLang = 15;
					break;
				case "THAI":
					switchLang = 16;
					break;
				case "HUNGARIAN":
					switchLang = 17;
					break;
				case "LATVIAN":
					switchLang = 18;
					break;
				case "VIETNAMESE":
					switchLang = 19;
					break;
				case "SWEDISH":
					switchLang = 20;
					break;
				case "DANISH":
					switchLang = 21;
					break;
				case "FINNISH":
					switchLang = 22;
					break;
				case "TURKISH":
					switchLang = 23;
			}
			switch (switchLang) {
				case 0:
					// Each case translates from the current languageCode and only afterwards
					// adopts the target as the new source, so the next translation starts from
					// this language. If translateText throws, languageCode and the flag stay
					// unchanged.
					translateText(languageCode, "en");
					languageCode = "en";
					setFlagImage(R.drawable.usa);
					break;
				case 1:
					translateText(languageCode, "de");
					languageCode = "de";
					setFlagImage(R.drawable.german);
					break;
				case 2:
					translateText(languageCode, "es");
					languageCode = "es";
					setFlagImage(R.drawable.spain);
					break;
				case 3:
					translateText(languageCode, "fr");
					languageCode = "fr";
					setFlagImage(R.drawable.france);
					break;
				case 4:
					translateText(languageCode, "it");
					languageCode = "it";
					setFlagImage(R.drawable.italy);
					break;
				case 5:
					translateText(languageCode, "pt");
					languageCode = "pt";
					setFlagImage(R.drawable.brasil);
					break;
				case 6:
					translateText(languageCode, "ru");
					languageCode = "ru";
					setFlagImage(R.drawable.russia);
					break;
				case 7:
					translateText(languageCode, "ja");
					languageCode = "ja";
					setFlagImage(R.drawable.japan);
					break;
				case 8:
					translateText(languageCode, "ko");
					languageCode = "ko";
					setFlagImage(R.drawable.korea);
					break;
				case 9:
					translateText(languageCode, "hi");
					languageCode = "hi";
					setFlagImage(R.drawable.india);
					break;
				case 10:
					translateText(languageCode, "id");
					languageCode = "id";
					setFlagImage(R.drawable.indonesia);
					break;
				case 11:
					translateText(languageCode, "nl");
					languageCode = "nl";
					setFlagImage(R.drawable.netherlands);
					break;
				case 12:
					translateText(languageCode, "ar");
					languageCode = "ar";
					setFlagImage(R.drawable.egypt);
					break;
				case 13:
					translateText(languageCode, "zh");
					languageCode = "zh";
					setFlagImage(R.drawable.china);
					break;
				case 14:
					translateText(languageCode, "pl");
					languageCode = "pl";
					setFlagImage(R.drawable.poland);
					break;
				case 15:
					translateText(languageCode, "el");
					languageCode = "el";
					setFlagImage(R.drawable.greece);
					break;
				case 16:
					translateText(languageCode, "th");
					languageCode = "th";
					setFlagImage(R.drawable.thailand);
					break;
				case 17:
					translateText(languageCode, "hu");
					languageCode = "hu";
					setFlagImage(R.drawable.hungary);
					break;
				case 18:
					translateText(languageCode, "lv");
					languageCode = "lv";
					setFlagImage(R.drawable.latvia);
					break;
				case 19:
					translateText(languageCode, "vi");
					languageCode = "vi";
					setFlagImage(R.drawable.vietnam);
					break;
				case 20:
					translateText(languageCode, "sv");
					languageCode = "sv";
					setFlagImage(R.drawable.sweden);
					break;
				case 21:
					translateText(languageCode, "da");
					languageCode = "da";
					setFlagImage(R.drawable.denmark);
					break;
				case 22:
					translateText(languageCode, "fi");
					languageCode = "fi";
					setFlagImage(R.drawable.finnland);
					break;
				case 23:
					translateText(languageCode, "tr");
					languageCode = "tr";
					setFlagImage(R.drawable.turkey);
					break;
			}
		} catch (Exception e) {
			// Restores the text, reports the failure, and decrements the counter to cancel
			// onPostExecute's increment.
			runOnUiThread(new Runnable() {
				public void run() {
					showSnackbar(getString(R.string.not_translated), Snackbar.LENGTH_SHORT);
					inputText.setText(inputBackup);
					translationCounter--;
				}
			});
		}
		// Output identical to the input counts as not translatable; the snackbar stays until
		// dismissed and the counter is decremented as in the failure case.
		if (inputBackup.equals(translatedText)) {
			runOnUiThread(new Runnable() {
				public void run() {
					showSnackbar(getString(R.string.not_translatable), Snackbar.LENGTH_INDEFINITE);
					translationCounter--;
				}
			});
		}
	}

	/**
	 * Set a flag image for current language
	 *
	 * @param flag id of the drawable
	 */
	private void setFlagImage(final int flag) {
		// switchLanguage runs on the worker thread, so the flag change is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				translateButton.setImageDrawable(getDrawableById(flag));
			}
		});
	}

	/**
	 * Habe some fun with a counter after translating some text.
	 * One can skip the count down waiting by using one of the app's add-ons
	 *
	 * @param timer the time to display
	 */
	private void showTranslateLabel(String timer) {
		// Called on every countdown tick: the button is dimmed, the label shows the seconds, and
		// tapping it opens PurchaseActivity with the current text. The listener is set again on
		// each tick.
		translateButton.setAlpha(0.5f);
		translateLabel.setVisibility(View.VISIBLE);
		translateLabel.setElevation(20);
		translateLabel.setText(timer);
		translateLabel.setTextColor(getResources().getColor(R.color.colorAccent));
		translateLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
				intent.putExtra("MAIN_TEXT", inputText.getText().toString().trim());
				startActivity(intent);
			}
		});
	}

	/**
	 * Load a new fullscreen ad
	 */
	private void loadAd() {
		// A new ad object and request are made on each onResume while ads are enabled.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Simple check to see whether main edittext is empty or not
	 *
	 * @return true when empty, otherwise false
	 */
	private boolean isInputEmpty() {
		// Not trimmed, so text made only of spaces counts as non-empty here.
		return inputText.getText().toString().isEmpty();
	}

	/**
	 * Initializing views
	 */
	private void initViews() {
		// Checking hides the send button and shares the current audio at once; unchecking shows
		// the button again.
		autoSendCheckBox = (CheckBox) findViewById(R.id.auto_send);
		autoSendCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (autoSendCheckBox.isChecked()) {
					animateFab(0f, 0f, 500, new AccelerateInterpolator());
					autoSend = true;
					shareAudio();
				} else {
					animateFab(1f, 1f, 500, new OvershootInterpolator());
					autoSend = false;
				}
			}
		});

		// Used by generateAudio to delay the ad check by two seconds.
		handler = new Handler();
		translateLabel = (TextView) findViewById(R.id.tv_translate);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Permissions are requested on every press; requestPermissions also dismisses any
				// showing dialog before the share starts.
				requestPermissions();
				if (!isInputEmpty()) {
					shareAudio();
				} else {
					showSnackbar(getString(R.string.text_is_empty), Snackbar.LENGTH_SHORT);
				}
			}
		});

		inputText = (EditText) findViewById(R.id.edit_text_main);
		// Restored before the text watcher is added, so loading the saved text does not save it
		// again or regenerate audio.
		inputText.setText(preferences.getString("LAST_INPUT", getString(R.string.starting_text)));
		inputText.addTextChangedListener(this);
		// Editing happens in a dialog fragment that gets the trimmed text; the result comes back
		// through onTextSubmitted.
		inputText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fm = getSupportFragmentManager();
				TextInputFragment dialogFragment = TextInputFragment.newInstance(inputText.getText().toString().trim());
				dialogFragment.show(fm, "fragment_edit_text");
			}
		});

		ImageButton playSound = (ImageButton) findViewById(R.id.ib_play_sound);
		playSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same button toggles: it speaks the trimmed text, flushing the queue, or stops
				// speech already playing.
				if (!tts.isSpeaking()) {
					tts.speak(inputText.getText().toString().trim(), TextToSpeech.QUEUE_FLUSH, null, null);
				} else {
					tts.stop();
				}
			}
		});

		ImageButton speechToText = (ImageButton) findViewById(R.id.ib_speak_now);
		speechToText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent speechToTextIntent = new Intent(MainActivity.this, SpeechToTextActivity.class);
				startActivity(speechToTextIntent);
			}
		});

		translateButton = (ImageButton) findViewById(R.id.ib_translate);
		translateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isInputEmpty()) {
					if (isNetworkAvailable()) {
						// && binds tighter than ||, so each line is one package tier. Example: 80
						// characters with silver only fails the first line and passes the second,
						// so the dialog opens.
						if (inputText.length() <= 50 && !silverPackage && !goldPackage
								|| inputText.length() <= 100 && silverPackage && !goldPackage
								|| inputText.length() <= 200 && goldPackage) {
							FragmentManager fm = getSupportFragmentManager();
							TranslateFragment translateDialog = new TranslateFragment();
							translateDialog.show(fm, "fragment_translate");
						} else {
							if (goldPackage) {
								showSnackbar(getResources().getString(R.string.max_chars_gold), Snackbar.LENGTH_SHORT);
							} else if (silverPackage) {
								showSnackbar(getResources().getString(R.string.max_chars_silver), Snackbar.LENGTH_SHORT);
							} else {
								showSnackbar(getResources().getString(R.string.max_chars), Snackbar.LENGTH_SHORT);
							}
						}
					} else {
						showSnackbar(getString(R.string.no_internet), Snackbar.LENGTH_SHORT);
					}
				} else {
					showSnackbar(getString(R.string.text_is_empty), Snackbar.LENGTH_SHORT);
				}
			}
		});

		SeekBar pitchBar = (SeekBar) findViewById(R.id.seekbar_pitch);
		// Both bars default to position 10; the listener is attached after setProgress, so
		// restoring a position writes nothing back.
		pitchBar.setProgress(preferences.getInt("PITCH", 10));
		pitchBar.setOnSeekBarChangeListener(this);
		SeekBar speedBar = (SeekBar) findViewById(R.id.seekbar_speed);
		speedBar.setProgress(preferences.getInt("SPEED", 10));
		speedBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Initialize tts
	 */
	private void initTts() {
		// First dialog of the activity; onInit dismisses it once the engine is ready.
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.just_a_second),
				getResources().getString(R.string.loading) + " ", true);
		// A null engine name selects the default engine; readiness is reported to onInit.
		tts = new TextToSpeech(this, this, null);
		// Applies the floats stored by onProgressChanged, defaulting to the engine's normal 1.0.
		setSpeechRate(preferences.getFloat("SPEED_FLOAT", 1.0f));
		applyPitch(preferences.getFloat("PITCH_FLOAT", 1.0f));
	}

	/**
	 * Create a new audiofile depending on user preferences
	 */
	private void generateAudio() {
		// The ad check runs two seconds later, after the audio dialog below is already showing.
		// Users with neither silver nor disabled ads get it.
		progressDialog.dismiss();
		if (!adsDisabled && !silverPackage) {
			handler.postDelayed(new Runnable() {
				public void run() {
					// Counter values 0, 1 and 2 fail the check, so the earliest ad appears on the
					// fourth generation (counter 3), then on the seventh, and so on.
					if (isAdReady() && adCounter > 1 && adCounter % 3 == 0) {
						interstitialAd.show();//показ рекламы
					}
					adCounter++;
				}
			}, 2000);//задержка в милисекунд перед показом
		}
		String input = inputText.getText().toString().trim();
		File saveFile = new File(audioFilePath);
		// Re-read from the checkbox so the stored flag matches what the user currently sees.
		autoSend = autoSendCheckBox.isChecked();
		// Untrimmed length over 100 characters gets the longer-wait message.
		if (inputText.getText().toString().length() > 100) {
			progressDialog = ProgressDialog.show(this, getString(R.string.just_a_second), getString(R.string.be_patient));
		} else {
			progressDialog = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.creating_audio));
		}
		// The listener is replaced on every generation; on completion it dismisses the dialog and,
		// if auto-send is checked, shares the new file.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String s) {
			}

			@Override
			public void onDone(String s) {
				showSnackbar(getString(R.string.created_audio_file), Snackbar.LENGTH_SHORT);
				progressDialog.dismiss();
				if (autoSendCheckBox.isChecked()) {
					shareAudio();
				}
			}

			@Override
			public void onError(String s) {
				showSnackbar(getString(R.string.error_creating_audiofile), Snackbar.LENGTH_SHORT);
				progressDialog.dismiss();
			}
		});
		// One fixed utterance ID is used for every file, and the output overwrites audioFilePath
		// each time.
		tts.synthesizeToFile(input, null, saveFile, "utteranceId");
	}

	/**
	 * Is some ad available or not
	 *
	 * @return true if available
	 */
	private boolean isAdReady() {
		// interstitialAd is null when onResume found ads off, and loading can still be in
		// progress.
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	/**
	 * Verify permissions are granted
	 */
	private void requestPermissions() {
		// Dismisses any dialog, shows a rationale snackbar only after an earlier denial, then asks
		// for both storage permissions with request code 1000. The answer arrives in
		// onRequestPermissionsResult, which regenerates the audio when both are granted.
		progressDialog.dismiss();
		if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showSnackbar(getString(R.string.permission_needed), Snackbar.LENGTH_LONG);
			}
		}
		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
				1000);
	}

	/**
	 * Sharing generated audio file via built-in android share intent
	 */
	private void shareAudio() {
		// The conversion runs on the UI thread before the chooser opens, so the file shared is
		// always the one just converted.
		showSnackbar(getString(R.string.sharing), Snackbar.LENGTH_SHORT);
		convertToAac(audioFilePath);
		// The read grant flag lets the receiving app open the content URI without holding storage
		// permission.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(compressedFilePath));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.setType("audio/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, getString(R.string.share_sound_file)));
	}

	/**
	 * Get an access token to authenticate with Microsoft's translator api
	 *
	 * @return a token as a string
	 */
	private String fetchToken() {
		// Sends a POST with an empty body and the subscription key header; the response body is
		// the token itself. Failures are rethrown and pass through translateText to
		// switchLanguage.
		String token = null;
		HttpsURLConnection connection;
		try {
			URL oauthUrl = new URL("https://api.cognitive.microsoft.com/sts/v1.0/issueToken");
			connection = (HttpsURLConnection) oauthUrl.openConnection();

			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
			OutputStream outputStream = connection.getOutputStream();
			IOUtils.write("", outputStream, "UTF-8");
			outputStream.close();

			InputStream inputStream = connection.getInputStream();
			token = IOUtils.toString(inputStream, "UTF-8");
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return token;
	}

	/**
	 * Simple check for network connectivity
	 *
	 * @return true or false
	 */
	private boolean isNetworkAvailable() {
		// A network that is still connecting also counts as available.
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * No fun anymore...
	 */
	private void hideTranslateLabel() {
		// Undoes showTranslateLabel and removes the shortcut to PurchaseActivity.
		translateButton.setAlpha(1f);
		translateLabel.setVisibility(View.INVISIBLE);
		translateLabel.setElevation(0);
		translateLabel.setOnClickListener(null);
	}

	/**
	 * Set returned text from the text input dialog to main EditText view
	 *
	 * @param text returned text
	 */
	@Override
	public void onTextSubmitted(String text) {
		// setText fires afterTextChanged, which saves the text and regenerates audio.
		inputText.setText(text);
	}

	/**
	 * Set user selected language to tts and translate inputted text
	 * @param input name of the selected language
	 * @param pair the language and a name for the language
	 */
	@Override
	public void onLanguageSelected(String input, Pair<Locale, String> pair) {
		// Translation only starts when the engine can speak the target; execute runs first so its
		// dialog exists before changeLanguage replaces it.
		if (tts.isLanguageAvailable(pair.first) == TextToSpeech.LANG_COUNTRY_AVAILABLE
				|| tts.isLanguageAvailable(pair.first) == TextToSpeech.LANG_AVAILABLE) {
			new TranslateTask().execute(input);
			changeLanguage(pair);
		} else {
			showSnackbar(getResources().getString(R.string.language_not_available) + " " + pair.second + " "
					+ getResources().getString(R.string.language_not_available2), Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Check the TTS availability of a language
	 *
	 * @param locale locale to check
	 * @return true when the language is neither available nor available for the country
	 */
	public boolean isLanguageUnsupported(Locale locale) {
		// Negation of the availability test used in changeLanguage and onLanguageSelected.
		return tts.isLanguageAvailable(locale) != TextToSpeech.LANG_COUNTRY_AVAILABLE
				&& tts.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE;
	}

	/**
	 * Save the inputted text and generate audio from it
	 *
	 * @param s the edited text
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every change, keystrokes included: saves the text and current language and
		// regenerates audio. Text containing two asterisks also shows a dialog offering the voice
		// search settings.
		if (!isInputEmpty()) {
			final String textToSave = inputText.getText().toString().trim();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("LAST_INPUT", textToSave);
			editor.putString("CURRENT_LANGUAGE", languageCode);
			editor.apply();
			if (textToSave.contains("**")) {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setMessage(getResources().getString(R.string.unblock_bad_words))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openVoiceSettings();
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				build.show();
			}
			generateAudio();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Open the first voice search settings screen that can be started
	 *
	 * @return true if a settings screen was opened
	 */
	public boolean openVoiceSettings() {
		// Tries the known settings activities in order; startActivity throws when one is missing,
		// so the next is tried, and false comes back only after all fail.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName[] names = {new ComponentName("com.google.android.voicesearch",
				"com.google.android.voicesearch.VoiceSearchPreferences"),
				new ComponentName("com.google.android.googlequicksearchbox",
						"com.google.android.voicesearch.VoiceSearchPreferences"),
				new ComponentName("com.google.android.googlequicksearchbox",
						"com.google.android.apps.gsa.velvet.ui.settings.VoiceSearchPreferences")};
		for (ComponentName name : names) {
			try {
				intent.setComponent(name);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Quit the app
	 */
	@Override
	public void onBackPressed() {
		// Back always asks for confirmation, and only OK finishes the activity.
		if (progressDialog.isShowing()) progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.quit))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Set up preferences, audio volume, views and tts
	 *
	 * @param savedInstanceState saved state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// FIRSTLOAD is cleared on every creation.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("FIRSTLOAD", false);
		editor.apply();
		autoSend = preferences.getBoolean("IS_CHECKBOX_CHECKED", false);
		goldPackage = preferences.getBoolean("GOLD_PACKAGE", false);
		silverPackage = preferences.getBoolean("SILVER_PACKAGE", false);
		// Volume keys control the music stream, whose volume is raised to two steps below maximum;
		// the previous level is kept for onDestroy.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Order matters: initViews reads preferences, initTts creates the first dialog and engine,
		// and requestPermissions then dismisses that dialog before asking.
		initViews();
		initTts();
		requestPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A loaded ad is shown on the way out; then the volume is restored, the engine shut down
		// and the session-only ad flag reset.
		if (!silverPackage && !adsDisabled && isAdReady()) {
			interstitialAd.show();
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		tts.shutdown();
		adsDisabled = false;
	}

	/**
	 * Restore the last used language once tts is ready
	 *
	 * @param status tts init status
	 */
	@Override
	public void onInit(int status) {
		// The dialog is dismissed whatever status the engine reports.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The fallback is the first two characters of the locale string, e.g. "en_US" gives "en",
		// so the locale string must have at least two characters.
		languageCode = preferences.getString("CURRENT_LANGUAGE",
				Locale.getDefault().toString().substring(0, 2));
	}

	/**
	 * Take over text and purchased packages handed to this activity
	 *
	 * @param intent the new intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Without MAIN_TEXT the intent comes from speech input: the translate icon and TTS locale
		// are reset and SPEECHTOTEXT becomes the text, or empty when that extra is absent. With
		// MAIN_TEXT, the text it carries replaces the field.
		if (intent.getStringExtra("MAIN_TEXT") == null) {
			translateButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_translate_icon));
			tts.setLanguage(Locale.getDefault());
			inputText.setText(intent.getStringExtra("SPEECHTOTEXT"));
		} else if (intent.getStringExtra("MAIN_TEXT") != null) {
			inputText.setText(intent.getStringExtra("MAIN_TEXT"));
		}
		// Moves the cursor to the end of the new text.
		inputText.setSelection(inputText.getText().length());
		// A gold purchase always sets silver too, in memory and in preferences, so the tier checks
		// elsewhere see both.
		if (intent.getBooleanExtra("GOLD_PACKAGE", false)) {
			goldPackage = true;
			silverPackage = true;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("GOLD_PACKAGE", true);
			editor.putBoolean("SILVER_PACKAGE", true);
			editor.apply();
		} else if (intent.getBooleanExtra("SILVER_PACKAGE", false)) {
			silverPackage = true;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("SILVER_PACKAGE", true);
			editor.apply();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens the system text-to-speech settings screen.
		if (id == R.id.action_settings) {
			Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} else if (id == R.id.speech_to_text_settings) {
			// This branch returns the superclass result instead of true.
			openVoiceSettings();
		} else if (id == R.id.upgrade) {
			Intent shop = new Intent(MainActivity.this, PurchaseActivity.class);
			shop.putExtra("MAIN_TEXT", inputText.getText().toString().trim());
			startActivity(shop);
			return true;
		} else if (id == R.id.share) {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.check_this_app));
			share.setType("text/plain");
			startActivity(Intent.createChooser(share, getResources().getString(R.string.share_app)));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Map the seekbar position to a pitch or speech rate and store it
	 *
	 * @param bar      the changed seekbar
	 * @param progress new position
	 * @param fromUser whether the user changed it
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Fires continuously while dragging, but only records values; onStopTrackingTouch applies
		// them. Positions outside 0 to 19 keep the previous value.
		SharedPreferences.Editor editor = preferences.edit();
		switch (bar.getId()) {
			case R.id.seekbar_pitch:
				editor.putInt("PITCH", progress);
				// Pitch is 0.1 per step plus 0.1: position 9 gives 1.0 and position 19 gives 2.0.
				switch (progress) {
					default:
						break;
					case 0:
						pitchValue = 0.1f;
						break;
					case 1:
						pitchValue = 0.2f;
						break;
					case 2:
						pitchValue = 0.3f;
						break;
					case 3:
						pitchValue = 0.4f;
						break;
					case 4:
						pitchValue = 0.5f;
						break;
					case 5:
						pitchValue = 0.6f;
						break;
					case 6:
						pitchValue = 0.7f;
						break;
					case 7:
						pitchValue = 0.8f;
						break;
					case 8:
						pitchValue = 0.9f;
						break;
					case 9:
						pitchValue = 1.0f;
						break;
					case 10:
						pitchValue = 1.1f;
						break;
					case 11:
						pitchValue = 1.2f;
						break;
					case 12:
						pitchValue = 1.3f;
						break;
					case 13:
						pitchValue = 1.4f;
						break;
					case 14:
						pitchValue = 1.5f;
						break;
					case 15:
						pitchValue = 1.6f;
						break;
					case 16:
						pitchValue = 1.7f;
						break;
					case 17:
						pitchValue = 1.8f;
						break;
					case 18:
						pitchValue = 1.9f;
						break;
					case 19:
						pitchValue = 2f;
						break;
				}
				editor.putFloat("PITCH_FLOAT", pitchValue);
				break;
			case R.id.seekbar_speed:
				editor.putInt("SPEED", progress);
				// Speed runs 0.1 to 1.0 over positions 0 to 9, jumps to 2.0 at 10, climbs to 2.8
				// at 18 and is 3.5 at 19; e.g. position 12 gives 2.2.
				switch (progress) {
					default:
						break;
					case 0:
						speechRate = 0.1f;
						break;
					case 1:
						speechRate = 0.2f;
						break;
					case 2:
						speechRate = 0.3f;
						break;
					case 3:
						speechRate = 0.4f;
						break;
					case 4:
						speechRate = 0.5f;
						break;
					case 5:
						speechRate = 0.6f;
						break;
					case 6:
						speechRate = 0.7f;
						break;
					case 7:
						speechRate = 0.8f;
						break;
					case 8:
						speechRate = 0.9f;
						break;
					case 9:
						speechRate = 1.0f;
						break;
					case 10:
						speechRate = 2.0f;
						break;
					case 11:
						speechRate = 2.1f;
						break;
					case 12:
						speechRate = 2.2f;
						break;
					case 13:
						speechRate = 2.3f;
						break;
					case 14:
						speechRate = 2.4f;
						break;
					case 15:
						speechRate = 2.5f;
						break;
					case 16:
						speechRate = 2.6f;
						break;
					case 17:
						speechRate = 2.7f;
						break;
					case 18:
						speechRate = 2.8f;
						break;
					case 19:
						speechRate = 3.5f;
						break;
				}
				editor.putFloat("SPEED_FLOAT", speechRate);
				break;
		}
		// Applied on every tick, so the saved position and float always match the bar's last
		// position.
		editor.apply();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1000: {
				// Both storage permissions must be granted before the audio file is regenerated.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					if (!isInputEmpty()) generateAudio();
				} else {
					showSnackbar(getString(R.string.permission_denied), Snackbar.LENGTH_LONG);
				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Brings the checkbox and send button back in line with the stored auto-send flag.
		if (autoSend) {
			autoSendCheckBox.setChecked(true);
			animateFab(0f, 0f, 500, new AccelerateDecelerateInterpolator());
		} else {
			animateFab(1f, 1f, 500, new OvershootInterpolator());
		}
		if (adsDisabled && showAdsNotice) {
			showAdsNotice = false;
			showSnackbar(getString(R.string.ads_deactivated_session), Snackbar.LENGTH_SHORT);
		}
		// A fresh ad loads only for users with neither silver nor disabled ads; otherwise the
		// field is nulled so isAdReady returns false.
		if (!silverPackage && !adsDisabled) {
			loadAd();
		} else {
			interstitialAd = null;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences.Editor editor = preferences.edit();
		// Persisted here so onCreate can restore the checkbox state next time.
		editor.putBoolean("IS_CHECKBOX_CHECKED", autoSend);
		editor.apply();
	}

	/**
	 * Apply the chosen speech rate or pitch and regenerate the audio
	 *
	 * @param bar the released seekbar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Applies the value last mapped during dragging, then regenerates the audio so the file
		// matches the new setting.
		switch (bar.getId()) {
			case R.id.seekbar_speed:
				setSpeechRate(speechRate);
				break;
			case R.id.seekbar_pitch:
				applyPitch(pitchValue);
				break;
		}
		if (!isInputEmpty()) {
			generateAudio();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
