/*
 * Shows one term, loaded from the "termino" table by the id in the "termino" extra: its
 * translation from a string resource, plus its romaji, hiragana and kanji. The kanji block is
 * hidden when it matches the hiragana, and the romaji block is hidden when romaji is empty.
 * Tapping the romaji block plays the term's audio, tapping the kana or kanji block opens
 * WriteTermActivity for that script, and tapping the translation starts the dialog chain addList,
 * newList, writeName and termSaved. The list below holds related rows that open a TermActivity or
 * TheoryActivity when clicked, and the one MediaPlayer field is shared by playSound and onDestroy.
 */
package com.velrotro.japanesephrasebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

public class TermActivity extends DefaultList {
    /**
     * Only one player exists at a time: playSound releases the previous one before creating the
     * next, and onDestroy releases the last.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept as the raw extra string, which is passed unchanged to WriteTermActivity and stored in
     * termino_lista rows.
     */
    private String termino;
    /**
     * Mixes "termino" and "apartado_teoria" rows; onListItemClick indexes it by adapter position,
     * so its order is the on-screen order.
     */
    private List<Persistent> nodos = new ArrayList<Persistent>();
    private Persistent persistent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the layout
        setContentView(R.layout.activity_term);

        // Needs extras holding "termino" as a decimal string; with no extras getExtras returns
        // null, and a non-numeric value makes parseInt throw NumberFormatException.
        termino = getIntent().getExtras().getString("termino");
        persistent = new Persistent(this, "termino", Integer.parseInt(termino));

        // The resource name is "termino" plus the id, e.g. id 12 looks up termino12; getIdentifier
        // returns 0 when no such string exists.
        setTitle(this.getResources().getIdentifier("termino" + persistent.get("id"), "string", this.getPackageName()));

        ((TextView) findViewById(R.id.ingles)).setText(this.getResources().getIdentifier("termino" + persistent.get("id"), "string", this.getPackageName()));
        ((TextView) findViewById(R.id.romaji)).setText(persistent.get("romaji"));
        ((TextView) findViewById(R.id.hiragana)).setText(persistent.get("hiragana"));
        ((TextView) findViewById(R.id.kanji)).setText(persistent.get("kanji"));

        // A term whose kanji text equals its hiragana has nothing extra to show, so the kanji
        // block is removed from the layout.
        if (persistent.get("kanji").equals(persistent.get("hiragana"))) {
            findViewById(R.id.kanji_block).setVisibility(View.GONE);
        }

        if (persistent.get("romaji").equals("")) {
            findViewById(R.id.romaji_block).setVisibility(View.GONE);
        }

        // The "pronunciacion" column names the audio asset; playSound builds the path from it.
        findViewById(R.id.romaji_block).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            playSound(persistent.get("pronunciacion"));
        } });

        // The "tipo" extra tells WriteTermActivity which script to practise; the kanji block below
        // differs only in that value.
        findViewById(R.id.kana_block).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), WriteTermActivity.class);
                myIntent.putExtra("tipo", "hiragana");
                myIntent.putExtra("termino", termino);
                startActivity(myIntent);
            }
        });

        findViewById(R.id.kanji_block).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), WriteTermActivity.class);
                myIntent.putExtra("tipo", "kanji");
                myIntent.putExtra("termino", termino);
                startActivity(myIntent);
            }
        });

        findViewById(R.id.translation_block).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            addList();
        } });

        // List items
        if (persistent.getInt("frase") == 1) {
            // For frase 1, each componente row of this term adds its component term, followed
            // directly by its theory section when teoria is set, so a section sits right after the
            // term it belongs to.
            Persistent componente = new Persistent("componente");

            List<Persistent> componentes = componente.getBy("termino", termino);

            for (Persistent comp : componentes) {
                nodos.add(new Persistent("termino", comp.getInt("componente")));
                // The null test comes first because comparing a null Integer with 0 would unbox it
                // and throw.
                if (comp.getInt("teoria") != null && comp.getInt("teoria") != 0) {
                    nodos.add(new Persistent("apartado_teoria", comp.getInt("teoria")));
                }
            }
        }

        else if (persistent.getInt("frase") == 2) {

            // For frase 2 the hiragana is split greedily into frase 3 terms: for characters A B C,
            // it first queries "AB"; if a row matches, that row is added and C is tried next,
            // otherwise "A" alone is tried.
            Persistent hiragana = new Persistent("termino");

            for (int i = 0; i < persistent.get("hiragana").length(); i++) {
                List<Persistent> componentes;
                // The i + 1 bound is checked before charAt(i + 1) is read, and the assignment
                // inside the condition keeps the query result so its first row can be added.
                if (i + 1 < persistent.get("hiragana").length() && (componentes = hiragana.getWhere("frase=3 and hiragana=\"" + persistent.get("hiragana").charAt(i)+ persistent.get("hiragana").charAt(i + 1) + "\"")).size() > 0) {
                    nodos.add(componentes.get(0));
                    // Together with the loop's own increment, this skips the second character
                    // already covered by the pair.
                    i++;
                }
                else {
                    // A character with no single-character match adds nothing to the list.
                    final List<Persistent> componentes1 = hiragana.getWhere("frase=3 and hiragana=\"" + persistent.get("hiragana").charAt(i) + "\"");
                    if (componentes1.size() > 0) {
                        nodos.add(componentes1.get(0));
                    }
                }
            }
        }

        setListAdapter(new SectionListAdapter(this, R.layout.term_item, nodos));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking is paired: the start here and the stop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent;
        // A "termino" row opens another TermActivity with its id; any other row is treated as a
        // theory section and passed as "item".
        if (nodos.get(position).getTable().equals("termino")) {
            intent = new Intent(this, TermActivity.class);
            intent.putExtra("termino", nodos.get(position).get("id"));
        } else {
            intent = new Intent(this, TheoryActivity.class);
            intent.putExtra("item", nodos.get(position).get("id"));
        }
        startActivity(intent);
    }

    private void addList() {
        // Each existing list name goes in first, in getAll order, then the create entry is added
        // last, so its index equals the number of lists.
        final ArrayAdapter<String> nombres = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        Persistent lista = new Persistent("lista");
        for (Persistent lista1: lista.getAll()) {
            nombres.add(lista1.get("nombre"));
        }
        nombres.add(getResources().getString(R.string.create_new_list));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_a_list).setAdapter(nombres, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Persistent lista = new Persistent("lista");
                // which indexes a fresh getAll call, so this relies on getAll returning the same
                // rows in the same order as when the names were built.
                if (which == lista.getAll().size()) { // Last
                    newList();
                }
                else {
                    Persistent termino_lista = new Persistent("termino_lista");
                    termino_lista.set("lista", lista.getAll().get(which).get("id"));
                    termino_lista.set("termino", termino);
                    termino_lista.save();
                    termSaved("\"" + persistent.get("ingles") + "\" added to  list \"" + lista.getAll().get(which).get("nombre") + "\"");
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A blank or whitespace-only name leads to writeName, whose Ok reopens this dialog, so the
     * user loops until entering a name or pressing Cancel.
     */
    private void newList() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("New list");
        alert.setMessage("Create new list");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                Persistent lista = new Persistent("lista");
                if (!value.trim().equals("")) {
                    lista.set("nombre", value);
                    // The list is saved before the link row is built, and its id is read only
                    // after that save.
                    lista.save();

                    Persistent termino_lista = new Persistent("termino_lista");
                    termino_lista.set("lista", lista.get("id"));
                    termino_lista.set("termino", termino);
                    termino_lista.save();

                    termSaved("\"" + persistent.get("ingles") + "\" added to new list \"" + value + "\"");
                }
                else {
                    dialog.dismiss();
                    writeName();
                }
            }
        });

        // Cancel adds nothing; the AlertDialog closes itself when a button is pressed.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    private void termSaved(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Term added");
        alert.setMessage(message);

        alert.setPositiveButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    private void writeName() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Title");
        alert.setMessage("You should choose a name");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                newList();
            }
        });

        alert.show();
    }

    /**
     * Loads files/<sonido>.mp3 from the app assets, e.g. "abc" gives files/abc.mp3, and prepares
     * it synchronously before starting. Any exception, such as a missing asset, is caught, so
     * nothing plays.
     */
    protected void playSound(String sonido) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("files/" + sonido + ".mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }


}
