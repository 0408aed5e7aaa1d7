/*
 * Typed-answer drill built on ExercisesCommon. showQuestion selects a question, shows its pregunta
 * column, clears the answer field and keeps the soft keyboard up, and the field's editor action
 * grades the text. A mismatch calls fallo and shows the expected answer in a dialog; a match calls
 * acierto. Both paths then call showStatistics. Audio plays when a question is shown if
 * pronunciacion is 1, and when it is answered if pronunciacion is 2.
 */
package com.velrotro.japanesephrasebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolix.view.ProgressView;

import java.util.Locale;

public class WriteResponse extends ExercisesCommon implements TextView.OnEditorActionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.writeresponse);

        progress = (ProgressView) findViewById(R.id.progress);

        showStatistics(true);
    }

    @Override
    protected void showQuestion() {
        current = selectQuestion();

        // Preparing interface manager
        ((EditText) findViewById(R.id.answer)).requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The forced toggle, the showSoftInput call and the ALWAYS_VISIBLE mode further down all
        // work to keep the keyboard open for typing.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        ((TextView) findViewById(R.id.question)).setText(questions.get(current).get(pregunta));

        if (pronunciacion == 1)
            playSound(questions.get(current).get("pronunciacion"));

        // Every positive next counter drops by one each time a question is shown here, unlike
        // Write, which does this when a question is finished.
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getInt("next") > 0) {
                questions.get(i).setInt("next", questions.get(i).getInt("next") - 1);
            }
        }

        ((EditText) findViewById(R.id.answer)).setText("");
        mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(((EditText) findViewById(R.id.answer)), InputMethodManager.SHOW_IMPLICIT);
        ((EditText) findViewById(R.id.answer)).setOnEditorActionListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    @Override
    public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {

        if (pronunciacion == 2)
            playSound(questions.get(current).get("pronunciacion"));

        if (!equalStrings(questions.get(current).get(respuesta), textview.getText().toString())) {
            // Si ha fallado
            fallo();
            showStatistics(false);
            textview.setText("");
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(getResources().getString(R.string.wrong));
            alert.setMessage(getResources().getString(R.string.correct_answer) + " \"" + questions.get(current).get(respuesta) + "\"");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cont_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        }
        else {
            // Si ha acertado
            acierto();
            showStatistics(true);
        }

        // Reports the action as handled only for IME_ACTION_DONE; other actions are left to the
        // editor's default handling.
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Matches ignoring case under the default locale, and as a second try also ignoring periods,
     * so "Mr. Tanaka" matches "mr tanaka".
     */
    public boolean equalStrings(String string1, String string2) {
        Locale defloc = Locale.getDefault();
        return string1.toLowerCase(defloc).compareTo(string2.toLowerCase(defloc)) == 0 || string1.toLowerCase(defloc).replace(".", "").compareTo(string2.toLowerCase(defloc).replace(".", "")) == 0;
    }
}
