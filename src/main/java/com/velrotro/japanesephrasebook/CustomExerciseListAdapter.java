/*
 * Lists the terms of one custom list with a checkbox per row, storing each row's selection in the
 * item's "selected" int. The first check inflates a cancel/remove toolbar into the list's
 * grandparent view. Cancel clears every selection and removes the toolbar. Remove asks for
 * confirmation, then removeElements deletes the selected terms' termino_lista rows for this list
 * and drops them from items. The toolbar field doubles as the flag for whether the toolbar is
 * showing.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.Iterator;
import java.util.List;

class CustomExerciseListAdapter extends ArrayAdapter<Persistent> {

    private boolean refresh = false;
    private Context context;
    private ActionMode.Callback mMultipleCallback;
    private ActionMode mActionMode = null;
    /**
     * Null while no toolbar is shown; set on the first check and reset by cancel and
     * removeElements.
     */
    private View toolbar = null;
    /**
     * List id that is concatenated into the delete condition in removeElements.
     */
    private String lista;
    
    List<Persistent> items;

    public CustomExerciseListAdapter(Context context, String lista, int textViewResourceId,
                        List<Persistent> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.lista = lista;
    }

    public void setItems(List<Persistent> items) {
    	this.items = items;
    	refresh = true;
    }

    @Override
    public int getCount() {
    	return items.size();
    }
    
    public void setMultipleCallback(ActionMode.Callback mMultipleCallback) {
    	this.mMultipleCallback = mMultipleCallback;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(int position, View convertView, final ViewGroup parent) {
    	View v = convertView;
    	Persistent item = items.get(position);
        if (v == null || refresh) {
            LayoutInflater vi = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            	v = vi.inflate(R.layout.term_item, null);
        }

		try {
			TextView ingles = (TextView) v.findViewById(R.id.ingles);
			// A missing "termino"+id string makes setText throw, and the catch only logs it.
			ingles.setText(context.getResources().getIdentifier("termino" + item.get("id"), "string", context.getPackageName()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	String pref_text = prefs.getString("pref_text","");
    	
    	// Same reading choice as elsewhere: romaji unless it is empty or equals "ingles", then
    	// hiragana; hiragana or kanji preferences show that column directly.
    	if (pref_text.compareTo("hiragana")!=0 && pref_text.compareTo("kanji")!=0) {
    		if(!item.get("romaji").equals("") && item.get("romaji").compareTo(item.get("ingles")) !=0)
    			((TextView) v.findViewById(R.id.romaji)).setText(item.get("romaji"));
    		else
    			((TextView) v.findViewById(R.id.romaji)).setText(item.get("hiragana"));
    	} else {
    		((TextView) v.findViewById(R.id.romaji)).setText(item.get(pref_text));
    	}
        
        CheckBox check = (CheckBox) v.findViewById(R.id.selected);
        // The row position is kept in the tag because recycled views get a new position on each
        // bind and the listener reads it at event time.
        check.setTag(String.valueOf(position));
        check.setChecked(items.get(position).getInt("selected") == 1);
        check.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// Reads the position stored in the tag, not the position captured when the
				// listener was created.
				int pos = Integer.parseInt(v.getTag().toString());
				
		        items.get(pos).setInt("selected", isChecked ? 1 : 0);
		        
		        // Show the cancel/remove toolbar on the first selection
		        if (toolbar == null && isChecked) {
		            LayoutInflater vi = (LayoutInflater) context
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            toolbar = vi.inflate(R.layout.select_delete_action, null);
                    ((ViewGroup)parent.getParent()).addView(toolbar);
                    
                    
                    toolbar.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Clears every item, not only the visible ones, and
							// notifyDataSetChanged redraws all checkboxes unchecked.
							for (Persistent item : items) {
								item.setInt("selected", 0);
							}

                            ((ViewGroup)toolbar.getParent()).removeView(toolbar);
                            notifyDataSetChanged();
                            // Nulling lets the next check create a new toolbar.
                            toolbar = null;
							
						}
					});
		            
		            toolbar.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Deletion is deferred to the dialog's positive button.
							confirmRemove();
							
						}
					});
		        }
			}
		});
        
        return v;
    }
    
    void confirmRemove() {
    	
      AlertDialog.Builder alert = new AlertDialog.Builder(context);

      alert.setTitle("Remove elements");
      alert.setMessage(R.string.customlist_sure_remove);

      alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		  removeElements();
		}

      });
      // The negative button only dismisses the dialog.
      alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
        	  
          }
        });
      alert.show();
    }
    
    void removeElements() {
    	// Handle on the termino_lista table, used only for deleteWhere.
    	Persistent componente = new Persistent("termino_lista");
    	
    	// An explicit iterator allows removing entries while walking the list.
    	Iterator<Persistent> i = items.iterator();
    	while (i.hasNext()) {
    		Persistent item = i.next();
    		
    		if (item.getInt("selected") == 1) {
    			// Builds a condition such as "lista=5 and termino=12" for list "5" and term id
    			// "12".
    			componente.deleteWhere("lista=" + lista + " and termino=" + item.get("id"));
    			
    			i.remove();
    			
    		}
    	}
    	
        ((ViewGroup)toolbar.getParent()).removeView(toolbar);
        // Redraws the shortened list after the toolbar is detached; nulling the field lets a later
        // check show a new toolbar.
        notifyDataSetChanged();
        toolbar = null;
    }
}
