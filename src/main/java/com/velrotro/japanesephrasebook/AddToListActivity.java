/*
 * Lets the user add a batch of term ids to one of their saved lists, or to a new one. The screen
 * shows every stored "lista" row plus a synthetic last row with id 0 that opens the create-list
 * dialog. Picking a list asks for confirmation, then inserts only the missing "termino_lista"
 * rows. Creating a list saves it first, then links every term. Both paths end in termSaved, which
 * either closes the screen or opens the filled list.
 */
package com.velrotro.japanesephrasebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

public class AddToListActivity extends DefaultList {
	private List<Persistent> nodos;
	private Persistent persistent;
  	/**
  	 * The list the terms go into. Both paths set it before termSaved runs, and termSaved reads its
  	 * id.
  	 */
  	private Persistent lista;
	private ArrayList<Integer> terminos;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_custom_lists); 

		persistent = new Persistent(this, "lista");
		nodos = persistent.getAll();

		Persistent nueva_lista = new Persistent(this, "");
		nueva_lista.set("nombre", getResources().getString(R.string.addtolist_create_new_list));
		// Id 0 marks this row as the create-new-list entry for onListItemClick. It is added last,
		// so it shows at the bottom.
		nueva_lista.setInt("id", 0);
		nodos.add(nueva_lista);

		// The starting intent must carry an ArrayList<Integer> under "terminos". Both add paths
		// use it.
		terminos = (ArrayList<Integer>) getIntent().getExtras().getSerializable("terminos");
		
		setListAdapter(new AddToListListAdapter(this, R.layout.list_item_with_info, nodos));
	}

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
      	if(nodos.get(position).getInt("id") == 0){
          	newList();  
        } else {
          	lista = nodos.get(position);
			new AlertDialog.Builder(this)
				 .setTitle(R.string.addtolist_add_to_list)
				 .setMessage(getResources().getString(R.string.addtolist_want_to_add_elements, terminos.size(), lista.get("nombre")))
				 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					 public void onClick(DialogInterface dialog, int whichButton){ 
					 	for(Integer termino : terminos){
							Persistent termino_lista = new Persistent("termino_lista");
					      
					      	// Skips terms already linked to this list, so repeating the action
					      	// adds no duplicate rows. The message below still counts every entry
					      	// in terminos.
					      	if(!termino_lista.exist("lista="+lista.get("id")+" and termino="+termino)){
					      		termino_lista.set("lista", lista.get("id"));
						        termino_lista.setInt("termino", termino);
						        termino_lista.save();
				      		}
						}
					 	termSaved(getResources().getString(R.string.addtolist_elements_addeed_to, terminos.size(), lista.get("nombre"))); 
					 }
				 })
				 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					 public void onClick(DialogInterface dialog, int whichButton){
					 }
				 })
				 .show(); 
		}
	}

	private void newList(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.addtolist_new_list);
		alert.setMessage(R.string.addtolist_create_new_list);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// A blank or whitespace-only name saves nothing. writeName asks for a name, and
				// its OK button reopens this dialog, so the user loops until a name is given or
				// cancels.
				if(!value.trim().equals("")){

					lista = new Persistent("lista");

					lista.set("nombre", value);
					// The link rows below use lista.get("id") read after this save.
					lista.save();

					// Unlike the path for an existing list, there is no existence check here;
					// every entry in terminos is linked.
					for(Integer termino : terminos){
						Persistent termino_lista = new Persistent("termino_lista");
				      
				      	termino_lista.set("lista", lista.get("id"));
				        termino_lista.setInt("termino", termino);
				        termino_lista.save();
					}
  					termSaved(getResources().getString(R.string.addtolist_elements_addeed_to_new, terminos.size(), value));  
		    	} else{
					dialog.dismiss();

		      		writeName();
		    	}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	private void writeName(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.addtolist_new_list);
		alert.setMessage(R.string.addtolist_choose_a_name);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int whichButton) {
				newList();
			}
		});
		
		alert.show();
	}

	private void termSaved(String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.addtolist_terms_added);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.addtolist_return, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int whichButton) {
      			dialog.dismiss();
				finish();
			}
		});
		alert.setNeutralButton(R.string.addtolist_go_to_list, new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The new screen receives the id of lista, the list just filled.
				finish();
				Intent intent = new Intent(getApplicationContext(), TermListActivity.class);
				intent.putExtra("lista", lista.get("id"));
				startActivity(intent);
				
			}
		});
		alert.show();
		
	}
}
