/*
 * Shows one theory section, chosen by the "item" extra or section "1" when there are no extras,
 * with its title and description in the current language. The list holds the child sections, whose
 * padre is this id, followed by the terms linked to this section through componente rows.
 * BasicListAdapter draws the two kinds of row with separate layouts. A click opens TermActivity
 * for a term, or another TheoryActivity for a child section, so sections can be followed down
 * through their padre chain.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

public class TheoryActivity extends ListActivity {

    private List<Persistent> nodos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the layout
        setContentView(R.layout.activity_theory);

        // The default used when the activity is started with no extras.
        String padre = "1";

        if (getIntent().getExtras() != null) {
            padre = getIntent().getExtras().getString("item");
        }

        // padre is inserted into the condition text as is, e.g. "5" yields padre=5, and is parsed
        // as an int below, so it must be a decimal id.
        nodos = Persistent.getRows("apartado_teoria", "padre=" + padre, "orden", null);

        // Terms are appended to the list returned for sections, so every section row comes before
        // every term row.
        nodos.addAll(Persistent.getRows("termino", "id in (select termino from componente where teoria=" + padre + ")", "LENGTH(kanji)", "20"));

        // The heading columns are chosen by suffix, e.g. a language string of "en" reads titulo_en
        // and descripcion_en.
        Persistent actual = new Persistent("apartado_teoria", Integer.parseInt(padre));

        ((TextView) findViewById(R.id.titulo)).setText(actual.get("titulo_" + getResources().getString(R.string.language)));
        ((TextView) findViewById(R.id.descripcion)).setText(actual.get("descripcion_" + getResources().getString(R.string.language)));

        // The adapter and onListItemClick share nodos, so a click position maps straight to a row.
        BasicListAdapter adapter = new BasicListAdapter(this, R.layout.list_item, nodos);
        setListAdapter(adapter);
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent;
        // The same dispatch as in TermActivity: a term opens TermActivity, and anything else is
        // treated as a child section.
        if (nodos.get(position).getTable().equals("termino")) {
            intent = new Intent(this, TermActivity.class);
            intent.putExtra("termino", nodos.get(position).get("id"));
        }
        else {
            intent = new Intent(this, TheoryActivity.class);
            try {
                intent.putExtra("item", nodos.get(position).get("id"));
            } catch (Exception e) {
            }
        }
        startActivity(intent);
    }


    /**
     * Keeps its own reference to the list so getView and getItemViewType can read a row's table.
     */
    class BasicListAdapter extends ArrayAdapter<Persistent> {
        private boolean refresh = false;
        private Context context;
        List<Persistent> items;

        public BasicListAdapter(Context context, int textViewResourceId, List<Persistent> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for term rows and 1 for sections; with the count of 2 below, the ListView
            // recycles views only within a type, so convertView already has the matching layout.
            return items.get(position).getTable().equals("termino") ? 0 : 1 ;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Persistent item = items.get(position);
            View v = convertView;

            // A new row is inflated only when there is no recycled view to reuse.
            if (v == null || refresh) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (getItemViewType(position) == 0)
                    v = vi.inflate(R.layout.term_basic_item, null);
                else
                    v = vi.inflate(R.layout.list_item, null);
            }

            // A term row shows its string resource label, with a second line chosen as described
            // below.
            if (getItemViewType(position) == 0) {
                try {
                    ((TextView) v.findViewById(R.id.ingles)).setText(getContext().getResources().getIdentifier("termino" + item.get("id"), "string", getContext().getPackageName()));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                // If pref_text is "hiragana" or "kanji", that column is shown. Otherwise romaji is
                // shown, unless it is empty or equal to the ingles text, in which case hiragana is
                // shown instead.
                String pref_text = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_text", "");
                if (pref_text.compareTo("hiragana") == 0 || pref_text.compareTo("kanji") == 0) {
                    ((TextView) v.findViewById(R.id.romaji)).setText(item.get(pref_text));
                }
                else if (!item.get("romaji").equals("") && item.get("romaji").compareTo(item.get("ingles")) != 0)
                    ((TextView) v.findViewById(R.id.romaji)).setText(item.get("romaji"));
                else
                    ((TextView) v.findViewById(R.id.romaji)).setText(item.get("hiragana"));
            }
            else {
                ((TextView) v.findViewById(R.id.toptext)).setText(item.get("titulo_" + getResources().getString(R.string.language)));
            }
            return v;
        }
    }
}
