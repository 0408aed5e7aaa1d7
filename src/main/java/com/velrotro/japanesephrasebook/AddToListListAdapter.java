/*
 * Shows each Persistent row as a list_item view, with its "nombre" value in the toptext field.
 * setItems can swap in a different list.
 */
package com.velrotro.japanesephrasebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

class AddToListListAdapter extends ArrayAdapter<Persistent> {
 
        private Context context; 
        private List<Persistent> items;
        /**
         * Nothing clears this flag. Once setItems has run, every row is inflated fresh instead of
         * reusing convertView.
         */
        private boolean refresh = false;

        public AddToListListAdapter(Context context, int textViewResourceId, List<Persistent> items) { 
                super(context, textViewResourceId, items);
                this.context = context;
                this.items = items;
        }
        
        /**
         * Replaces only the list that is counted and drawn; the caller still has to notify the
         * adapter before the view redraws.
         */
        public void setItems(List<Persistent> items) {
        	this.items = items; 
        	refresh = true;
        }

        @Override
        public int getCount() {
        	// Counts the current items field rather than the list handed to the superclass, so a
        	// list set through setItems is the one the view sees.
        	return items.size();
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                
                // Try to reuse convertView if it's not  null, otherwise inflate it
                View v = convertView;
                Persistent item = items.get(position);
                if (v == null || refresh) { 
                    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Always inflates R.layout.list_item, whatever layout id was passed to the
                    // constructor.
                    v = vi.inflate(R.layout.list_item, null);
                }

                if(item.get("id") != null){
                    String titulo = item.get("nombre");

                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    if(tt != null)
                          tt.setText(titulo);
                } else {
                	// For rows without an id, the text is set only when a name exists; otherwise a
                	// reused view keeps its old text.
                	String titulo = item.get("nombre");

                	if (titulo != null) {
                          TextView tt = (TextView) v.findViewById(R.id.toptext);
                          if(tt != null)
                                tt.setText(titulo);
                    }
                }

                return v;
        }
}
