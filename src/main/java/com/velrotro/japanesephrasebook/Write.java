/*
 * Stroke-by-stroke writing drill built on ExercisesCommon. showQuestion selects a question, and
 * showCharacter loads the stroke data for the current answer character from the caracter table
 * into the DrawView, which reports each attempt to onDrawResult. An error counts a partial failure
 * and redraws the lines after one second. Success moves to the next character that has stroke
 * data, and finishing the last character grades the whole question and returns to statistics after
 * a second. The progress fields keep their values between showQuestion calls and are saved in
 * onSaveInstanceState and read back in restart.
 */
package com.velrotro.japanesephrasebook;

import android.graphics.Point;
import android.os.Bundle;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.DrawResultListener;
import com.obnolix.view.DrawView;
import com.obnolix.view.ProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Write extends ExercisesCommon {

    private DrawView draw;
    /**
     * Strokes of the current character as parsed by showCharacter; the timer after an error
     * redraws from them.
     */
    List<List<Point>> lines;
    /**
     * When true, the next showQuestion picks a fresh question; when false, it resumes the current
     * one, e.g. after restart.
     */
    boolean newQuestion = true;
    /**
     * Stroke index passed to DrawView; it is reset to 0 for each new character.
     */
    private int currentPath = 0;
    /**
     * Set by any error during the question, and checked at the end so fallos_parciales is not
     * cleared.
     */
    boolean questionFailed;
    private int currentChar;
    /**
     * Level passed to DrawView; it drops to 0 after an error and goes back to 3 once the redraw
     * has been done.
     */
    private int showCharacterLevel = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_word);

        progress = (ProgressView) findViewById(R.id.progress);

        draw = (DrawView) findViewById(R.id.draw);
        draw.setDrawResultListener(new DrawResultListener() {
            @Override
            public void onResult(boolean error) {
                onDrawResult(error);
            }
        });

        showStatistics(true);
    }


    @Override
    public void restart(Bundle savedInstanceState)  {
        super.restart(savedInstanceState);
        // Reads the same keys that onSaveInstanceState writes.
        newQuestion = savedInstanceState.getBoolean("newQuestion");
        questionFailed = savedInstanceState.getBoolean("questionFailed");
        currentChar = savedInstanceState.getInt("currentChar");
        showCharacterLevel = savedInstanceState.getInt("showCharacterLevel");
        currentPath = savedInstanceState.getInt("currentPath");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("newQuestion", newQuestion);
        outState.putBoolean("questionFailed", questionFailed);
        outState.putInt("currentChar", currentChar);
        outState.putInt("showCharacterLevel", showCharacterLevel);
        // The view's own stroke position is saved rather than the field, since DrawView tracks
        // progress within the character.
        outState.putInt("currentPath", draw.getCurrentPath());
    }

    @Override
    protected void showQuestion() {
        // When resuming, the answer view is refilled with the characters already written, e.g.
        // currentChar 2 shows the first two.
        if (newQuestion) {
            current = selectQuestion();
            if (pronunciacion == 1)
                playSound(questions.get(current).get("pronunciacion"));
            questionFailed = false;
            currentChar = 0;
            ((TextView) findViewById(R.id.answer)).setText("");
            newQuestion = false;
            showCharacterLevel = 3;
            currentPath = 0;
        } else
            ((TextView) findViewById(R.id.answer)).setText(questions.get(current).get(respuesta).substring(0, currentChar));
        ((TextView) findViewById(R.id.question)).setText(questions.get(current).get(pregunta));
        showCharacter();
    }

    /**
     * Keeps only the digits, in order, e.g. "x12a3" gives 123; a token with no digits gives 0.
     */
    public int getNum(String text) {
        int digito_actual = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digito_actual = digito_actual * 10 + Integer.parseInt("" + text.charAt(i));
            }
        }

        return digito_actual;
    }

    public void onDrawResult(boolean error) {
        if (error) {
            questionFailed = true;
            // Each error adds one to the question's fallos_parciales, which decides pass or fail
            // at the end.
            questions.get(current).setInt("fallos_parciales", questions.get(current).getInt("fallos_parciales") + 1);
            showCharacterLevel = 0;
            // The timer runs on a background thread, so the redraw is posted to the UI thread; the
            // timer cancels itself after its single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            draw.setLines(lines, showCharacterLevel);
                            showCharacterLevel = 3;

                        }

                    });
                }
            }, 1000);
        }
        else if (currentChar + 1 < questions.get(current).get(respuesta).length()) {
            ((TextView) findViewById(R.id.answer)).setText("" + ((TextView) findViewById(R.id.answer)).getText() + questions.get(current).get(respuesta).charAt(currentChar));
            // The finished character has just been appended; move to the next one and start again
            // from its first stroke.
            currentChar++;
            currentPath = 0;
            // Characters with no stroke data are appended to nothing and skipped. When only such
            // characters are left, the question ends on the last one.
            while (currentChar < questions.get(current).get(respuesta).length() && !showCharacter())
                currentChar++;
            // Example: for a three-character answer, if character 2 has no stroke data,
            // currentChar reaches 3 and is stepped back to 2. The recursive call then takes the
            // completion branch, because 2 + 1 is not less than 3.
            if (currentChar == questions.get(current).get(respuesta).length()) {
                currentChar--;
                onDrawResult(false);
            }
        }
        else {
            // At completion, every question whose next counter is positive is decremented by one.
            newQuestion = true;
            if (pronunciacion == 2)
                playSound(questions.get(current).get("pronunciacion"));

            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getInt("next") > 0) {
                    questions.get(i).setInt("next", questions.get(i).getInt("next") - 1);
                }
            }

            next = -1;

            // Fails when the errors outnumber half the answer length: for 3 characters, 2 errors
            // give 4 > 3 and fail, but 1 error gives 2 and passes. A failed question gets next =
            // current, and its error count is reset.
            if (questions.get(current).getInt("fallos_parciales") * 2 > questions.get(current).get(respuesta).length()) {
                next = current;
                fallo();
                questions.get(current).setInt("fallos_parciales", 0);
            }
            else {
                // Success is counted only below maxLevel - 1, and the error count is cleared only
                // if the question never had an error.
                if (questions.get(current).getInt("level") < maxLevel - 1) {
                    acierto();
                    if (!questionFailed)
                        questions.get(current).setInt("fallos_parciales", 0);
                }
            }

            ((TextView) findViewById(R.id.answer)).setText("" + ((TextView) findViewById(R.id.answer)).getText() + questions.get(current).get(respuesta).charAt(currentChar));

            // The last character stays visible for a second before the statistics screen.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showStatistics(true);
                        }

                    });
                }
            }, 1000);
        }
    }

    /**
     * Returns false when the character has no caracter row. Otherwise, trazos is split into
     * strokes on ";", points on spaces and coordinates on ",", so "1,2 3,4;5,6" becomes two
     * strokes, (1,2)(3,4) and (5,6); tokens without a comma are skipped.
     */
    boolean showCharacter() {
        Persistent caracteres = new Persistent("caracter");
        List<Persistent> caracteres_encontrados = caracteres.getBy("caracter", "" + questions.get(current).get(respuesta).charAt(currentChar));
        if (caracteres_encontrados.size() == 0) {
            return false;
        }
        else {
            Persistent caracter = caracteres_encontrados.get(0);
            Point point;

            lines = new ArrayList<List<Point>>();

            for (String line : caracter.get("trazos").split(";")) {

                List<Point> linea = new ArrayList<Point>();

                for (String parsed : line.split(" ")) {
                    if (parsed.split(",").length > 1) {
                        point = new Point(getNum(parsed.split(",")[0]), getNum(parsed.split(",")[1]));
                        linea.add(point);
                    }
                }

                lines.add(linea);
            }

            draw.setLines(lines, showCharacterLevel, currentPath);
            return true;
        }
    }
}
