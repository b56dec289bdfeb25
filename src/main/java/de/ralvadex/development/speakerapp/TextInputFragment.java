/*
 * Shows a full-screen dialog for editing one piece of text. newInstance stores the starting text
 * in the fragment's arguments, onCreate reads it back, and onCreateView puts it into the field and
 * shows the keyboard. The host activity must implement TextInputListener, which onAttach enforces.
 * Done hands the current text to that listener and closes the dialog, while Delete only empties
 * the field. onDetach drops the listener, so a submit after detaching sends nothing.
 */
package de.ralvadex.development.speakerapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class TextInputFragment extends DialogFragment
{
    private EditText editText;

    private String initialText = "";
    private TextInputListener listener;

    public TextInputFragment()
    {
        // Empty, required
    }

    /**
     * Putting the text into the arguments bundle lets it survive recreation, which constructor
     * parameters would not.
     */
    static TextInputFragment newInstance(String initialText)
    {
        TextInputFragment fragment = new TextInputFragment();
        Bundle args = new Bundle();
        args.putString("INPUTTEXT", initialText);
        fragment.setArguments(args);
        return fragment;
    }

    public void submitText()
    {
        // If listener is active
        if (listener != null)
        {
            // Depends on onCreateView having set editText. An empty field is passed on as an empty
            // string.
            String resultText = editText.getText().toString();
            listener.onTextSubmitted(resultText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate text input layout and return
        View v = inflater.inflate(R.layout.fragment_edit_text, container, false);

        // Calculate height and width of screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        // This first sizes the window to the raw display pixels. onResume then replaces this with
        // MATCH_PARENT.
        int height = getResources().getDisplayMetrics().heightPixels;

        // Resize dialog to match this screen.
        getDialog().getWindow().setLayout(width, height);

        editText = (EditText) v.findViewById(R.id.et_fragment_main);

        // Set text and set focus
        editText.setText(initialText);
        // Focus plus SOFT_INPUT_STATE_VISIBLE below opens the keyboard as soon as the dialog
        // shows.
        editText.requestFocus();

        // Make sure, softkeyboard is shown.
        getDialog().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Set button in edit text fragment that submits text.
        Button done = (Button) v.findViewById(R.id.btn_fragment_done);
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Submitting before dismiss means the listener receives the text while the
                // fragment is still attached.
                submitText();

                // Clear keyboard focus
                editText.clearFocus();

                dismiss();
            }
        });

        Button delete = (Button) v.findViewById(R.id.btn_fragment_delete);
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only clears the field. Nothing reaches the listener until Done is pressed.
                editText.setText("");
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown naming that host.
            listener = (TextInputListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get arguments, read initial text.
        initialText = getArguments().getString("INPUTTEXT");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Remove references to listener
        listener = null;
    }

    @Override
    public void onResume()
    {
        // Let the dialog fill the whole screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Applied on every resume, so the dialog fills the screen again after returning.
        params.width =  WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    interface TextInputListener
    {
        /**
         * Receives the field's text at the moment Done is pressed.
         */
        void onTextSubmitted(String text);
    }

}
