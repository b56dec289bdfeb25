/*
 * Shows a dialog of image buttons, one per language, and reports the user's pick to the host
 * activity. onCreateView builds the language list, hides each button whose locale MainActivity
 * reports as unsupported, and registers this fragment as the click listener for every button. A
 * click maps the view id to a fixed index in the list, passes an uppercase label and the locale
 * pair to the host through OnTranslateInteractionListener, then closes the dialog. The host must
 * implement that interface, which onAttach checks. A floating button opens the system
 * text-to-speech settings instead.
 */
package de.ralvadex.development.speakerapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

public class TranslateFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set from the host context in onAttach and cleared in onDetach, so it is non-null only while
     * the fragment is attached.
     */
    private OnTranslateInteractionListener listener;
    /**
     * Each pair holds a locale and its localized display name from string resources. initLanguages
     * fills it from onCreateView, so it stays null until the view is first built.
     */
    private ArrayList<Pair<Locale, String>> languages;

    /**
     * Each index here is read back by position, both by the visibility loop in onCreateView() and by the
     * fixed get(n) calls in onClick. Inserting or reordering an entry shifts every later index, so
     * the views array and the switch must change with it. Twenty-four entries span indices 0 to
     * 23.
     */
    private void initLanguages() {
        // A new list on each call means a rebuilt view replaces the entries instead of appending a
        // second set of 24, which would break nothing by index but would double the visibility
        // loop past the views array.
        languages = new ArrayList<>();
        languages.add(0, new Pair<Locale, String>(Locale.US,getResources().getString(R.string.english)));
        languages.add(1, new Pair<Locale, String>(Locale.GERMAN,getResources().getString(R.string.german)));
        languages.add(2, new Pair<Locale, String>(new Locale("es", "ES"),getResources().getString(R.string.spanish)));
        languages.add(3, new Pair<Locale, String>(Locale.FRENCH,getResources().getString(R.string.french)));
        languages.add(4, new Pair<Locale, String>(Locale.ITALIAN,getResources().getString(R.string.italian)));
        languages.add(5, new Pair<Locale, String>(new Locale("pt", "BR"),getResources().getString(R.string.brasilian)));
        languages.add(6, new Pair<Locale, String>(new Locale("ru", "RU"),getResources().getString(R.string.russian)));
        languages.add(7, new Pair<Locale, String>(Locale.JAPANESE,getResources().getString(R.string.japanese)));
        languages.add(8, new Pair<Locale, String>(Locale.KOREAN,getResources().getString(R.string.korean)));
        languages.add(9, new Pair<Locale, String>(new Locale("hi", "IN"),getResources().getString(R.string.india)));
        // "in" is the older ISO 639 code that Java's Locale uses for Indonesian.
        languages.add(10,new Pair<Locale, String>(new Locale("in", "ID"),getResources().getString(R.string.indonesian)));
        languages.add(11,new Pair<Locale, String>(new Locale("nl", "NL"),getResources().getString(R.string.dutch)));
        // Arabic uses the Egypt region here; onClick sends it under the label "ARABIC" although
        // the button id is egyptian.
        languages.add(12,new Pair<Locale, String>(new Locale("ar", "EG"),getResources().getString(R.string.egyptian)));
        languages.add(13,new Pair<Locale, String>(new Locale("zh", "CN"),getResources().getString(R.string.chinese)));
        languages.add(14,new Pair<Locale, String>(new Locale("pl", "PL"),getResources().getString(R.string.polish)));
        languages.add(15,new Pair<Locale, String>(new Locale("el", "GR"),getResources().getString(R.string.greek)));
        languages.add(16,new Pair<Locale, String>(new Locale("th", "TH"),getResources().getString(R.string.thai)));
        languages.add(17,new Pair<Locale, String>(new Locale("hu", "HU"),getResources().getString(R.string.hungarian)));
        languages.add(18,new Pair<Locale, String>(new Locale("sv", "SE"),getResources().getString(R.string.swedish)));
        languages.add(19,new Pair<Locale, String>(new Locale("da", "DK"),getResources().getString(R.string.denmark)));
        languages.add(20,new Pair<Locale, String>(new Locale("fi", "FI"),getResources().getString(R.string.finnish)));
        languages.add(21,new Pair<Locale, String>(new Locale("tr", "TR"),getResources().getString(R.string.turkish)));
        languages.add(22,new Pair<Locale, String>(new Locale("lv", "LV"),getResources().getString(R.string.latvian)));
        languages.add(23,new Pair<Locale, String>(new Locale("vi", "VN"),getResources().getString(R.string.vietnamese)));
    }

    /**
     * The listener is null before attach and after onDetach() clears it, so a click arriving then is
     * dropped rather than throwing.
     */
    private void dispatchLanguageChosen(String name, Pair<Locale, String> pair) {
        if (listener != null) {
            listener.onLanguageSelected(name, pair);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_translate, container, false);
        // Must run before the visibility loop below, which walks this list. getResources() is
        // usable here because the fragment is attached during onCreateView.
        initLanguages();
        FloatingActionButton fab_translate =(FloatingActionButton)view.findViewById(R.id.fab_translate);
        // Requires the fragment to be shown as a dialog, since getDialog() supplies the window
        // whose title is set.
        getDialog().setTitle(getResources().getString(R.string.translate_to));

        // Open System TextToSpeech Settings
        fab_translate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                // The settings screen is started in its own task rather than on top of this app's
                // back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The order must match the indices in initLanguages: views[i] is the button for
        // languages.get(i). Both hold 24 entries, and the loop below indexes this array with the
        // list's position.
        ImageView[] views = new ImageView[] {
                (ImageView)view.findViewById(R.id.english),
                (ImageView)view.findViewById(R.id.german),
                (ImageView)view.findViewById(R.id.spanish),
                (ImageView)view.findViewById(R.id.french),
                (ImageView)view.findViewById(R.id.italian),
                (ImageView)view.findViewById(R.id.brazilian),
                (ImageView)view.findViewById(R.id.russian),
                (ImageView)view.findViewById(R.id.japanese),
                (ImageView)view.findViewById(R.id.korean),
                (ImageView)view.findViewById(R.id.hindi),
                (ImageView)view.findViewById(R.id.indonesian),
                (ImageView)view.findViewById(R.id.dutch),
                (ImageView)view.findViewById(R.id.egyptian),
                (ImageView)view.findViewById(R.id.chinese),
                (ImageView)view.findViewById(R.id.polish),
                (ImageView)view.findViewById(R.id.greek),
                (ImageView)view.findViewById(R.id.thai),
                (ImageView)view.findViewById(R.id.hungarian),
                (ImageView)view.findViewById(R.id.swedish),
                (ImageView)view.findViewById(R.id.denmark),
                (ImageView)view.findViewById(R.id.finnish),
                (ImageView)view.findViewById(R.id.turkish),
                (ImageView)view.findViewById(R.id.latvian),
                (ImageView)view.findViewById(R.id.vietnamese),
        };

        // Tracks the list position in step with the for-each loop, which gives no index of its
        // own.
        int idx = 0;
        for(Pair<Locale, String> aLanguage : languages) {
            // The cast needs the host to be MainActivity, not just any implementer of the listener
            // interface. For example, if hi-IN at index 9 is reported unsupported, views[9], the
            // hindi button, is hidden.
            if (((MainActivity)getActivity()).isLanguageUnsupported(aLanguage.first)) {
                // GONE also removes the button from layout, so the remaining buttons close the gap
                // instead of leaving an empty slot.
                views[idx].setVisibility(View.GONE);
            }

            idx++;
        }

        // Hidden buttons get the listener too, but they cannot be tapped while GONE.
        for(ImageView aImage: views) {
            aImage.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnTranslateInteractionListener) context;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host, so a host that lacks the interface fails at
            // attach time rather than on the first click.
            throw new ClassCastException(context.toString()
                    + " must implement OnTranslateInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity after detach; from then on dispatchLanguageChosen
        // ignores clicks.
        listener = null;
    }

    /**
     * The host receives a fixed uppercase English label and the pair of locale and localized
     * display name.
     */
    public interface OnTranslateInteractionListener {
        void onLanguageSelected(String name, Pair<Locale, String> language);
    }

    @Override
    public void onClick(View aView) {
        // Each button id picks a fixed index and a hard-coded label that does not depend on the
        // resource strings. For example, tapping the hindi button sends "HINDI" with
        // languages.get(9), the hi-IN pair, and the denmark button sends "DANISH" with index 19.
        switch (aView.getId()) {
            case R.id.english:
                dispatchLanguageChosen("ENGLISH", languages.get(0));
                break;
            case R.id.german:
                dispatchLanguageChosen("GERMAN", languages.get(1));
                break;
            case R.id.spanish:
                dispatchLanguageChosen("SPANISH", languages.get(2));
                break;
            case R.id.french:
                dispatchLanguageChosen("FRENCH", languages.get(3));
                break;
            case R.id.italian:
                dispatchLanguageChosen("ITALIAN", languages.get(4));
                break;
            case R.id.brazilian:
                dispatchLanguageChosen("BRAZILIAN", languages.get(5));
                break;
            case R.id.russian:
                dispatchLanguageChosen("RUSSIAN", languages.get(6));
                break;
            case R.id.japanese:
                dispatchLanguageChosen("JAPANESE", languages.get(7));
                break;
            case R.id.korean:
                dispatchLanguageChosen("KOREAN", languages.get(8));
                break;
            case R.id.hindi:
                dispatchLanguageChosen("HINDI", languages.get(9));
                break;
            case R.id.indonesian:
                dispatchLanguageChosen("INDONESIAN", languages.get(10));
                break;
            case R.id.dutch:
                dispatchLanguageChosen("DUTCH", languages.get(11));
                break;
            case R.id.egyptian:
                dispatchLanguageChosen("ARABIC", languages.get(12));
                break;
            case R.id.chinese:
                dispatchLanguageChosen("CHINESE", languages.get(13));
                break;
            case R.id.polish:
                dispatchLanguageChosen("POLISH", languages.get(14));
                break;
            case R.id.greek:
                dispatchLanguageChosen("GREEK", languages.get(15));
                break;
            case R.id.thai:
                dispatchLanguageChosen("THAI", languages.get(16));
                break;
            case R.id.hungarian:
                dispatchLanguageChosen("HUNGARIAN", languages.get(17));
                break;
            case R.id.swedish:
                dispatchLanguageChosen("SWEDISH", languages.get(18));
                break;
            case R.id.denmark:
                dispatchLanguageChosen("DANISH", languages.get(19));
                break;
            case R.id.finnish:
                dispatchLanguageChosen("FINNISH", languages.get(20));
                break;
            case R.id.turkish:
                dispatchLanguageChosen("TURKISH", languages.get(21));
                break;
            case R.id.latvian:
                dispatchLanguageChosen("LATVIAN", languages.get(22));
                break;
            case R.id.vietnamese:
                dispatchLanguageChosen("VIETNAMESE", languages.get(23));
                break;
        }

        // Runs after the listener call, so the host receives the choice before the dialog closes
        // on every tap.
        dismiss();
    }
}
