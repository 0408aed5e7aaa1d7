/*
 * Renders a mixed list of Persistent rows in which rows from the "termino" table show a term and
 * every other row shows a section header. getItemViewType and getViewTypeCount give the list two
 * separately recycled layouts. A term row shows the translated string, the reading chosen by the
 * "pref_text" preference and a check image driven by "activa". setItems swaps the list that
 * getCount and getView read.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

class ChooseQuestionsListAdapter  extends ArrayAdapter<Persistent> {

    private boolean refresh = false;
    private Context context;
    
    /**
     * Backing list for getCount and getView; after setItems it can differ from the list handed to
     * the superclass.
     */
    List<Persistent> items;

    public ChooseQuestionsListAdapter(Context context, int textViewResourceId,
                        List<Persistent> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    public void setItems(List<Persistent> items) {
    	// refresh is never cleared, so from here on every getView inflates a fresh view instead of
    	// reusing convertView.
    	this.items = items;
    	refresh = true;
    }

    @Override
    public int getCount() {
    	return items.size();
    }

    @Override
    public int getItemViewType(int position) {
    	// Type 0 means a term row and type 1 any other row; values must stay below
    	// getViewTypeCount.
    	return items.get(position).getTable().equals("termino") ? 0 : 1;
    }
    
    @Override
    public int getViewTypeCount() {
    	return 2;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	Persistent item = items.get(position);
    	
        if (v == null || refresh) {
            LayoutInflater vi = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            if (this.getItemViewType(position) == 0)
            	v = vi.inflate(R.layout.exercise_question_item, null);
            else
            	v = vi.inflate(R.layout.section_header_item, null);
        }

        if (this.getItemViewType(position) == 1) {
	        TextView nombre = (TextView) v.findViewById(R.id.nombre);
	        // Resolves the header text by resource name, e.g. id 3 looks up the string
	        // "apartado3".
	        nombre.setText(getContext().getResources().getIdentifier("apartado" + item.get("id"), "string", getContext().getPackageName()));
	    } else {

			// A missing "termino"+id string makes setText throw; the catch only logs it and leaves
			// whatever text the view had.
			try {
				TextView ingles = (TextView) v.findViewById(R.id.ingles);
				ingles.setText(getContext().getResources().getIdentifier("termino" + item.get("id"), "string", getContext().getPackageName()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	    	String pref_text = prefs.getString("pref_text","");
	    	
	    	// Any preference other than hiragana or kanji, including the empty default, shows
	    	// romaji. It falls back to hiragana when romaji is empty or identical to the "ingles"
	    	// column, e.g. romaji "Tokyo" with ingles "Tokyo" shows hiragana.
	    	if (pref_text.compareTo("hiragana")!=0 && pref_text.compareTo("kanji")!=0) {
	    		if(!item.get("romaji").equals("") && item.get("romaji").compareTo(item.get("ingles")) !=0)
	    			((TextView) v.findViewById(R.id.romaji)).setText(item.get("romaji"));
	    		else
	    			((TextView) v.findViewById(R.id.romaji)).setText(item.get("hiragana"));
	    	} else {
	    		((TextView) v.findViewById(R.id.romaji)).setText(item.get(pref_text));
	    	}
	
	
	        ImageView check = (ImageView) v.findViewById(R.id.selected);
	        // activa == 1 shows the voto drawable and any other value shows no_voto.
	        if (items.get(position).getInt("activa") ==1)
	        	check.setImageResource(R.drawable.voto);
	        else
	        	check.setImageResource(R.drawable.no_voto);
	        
	    }

        return v;
    }
}
