/*
 * Lists one section: its own terms under a header row, then each child section followed by that
 * child's terms, all in one list of Persistent rows shown by SectionListAdapter.
 */
package com.velrotro.japanesephrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

public class Section extends DefaultList {
	private String apartado;
	private List<Persistent> nodos;
	private Persistent persistent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.section_activity);

		// The apartado extra holds the section id as a string; it is parsed to load the section
		// row and also used as is to query its terms and children.
		apartado = getIntent().getExtras().getString("apartado");
		persistent = new Persistent(this, "apartado", 
				Integer.parseInt(apartado));
		setTitle(getResources().getIdentifier("apartado"+persistent.get("id"), "string", getPackageName()));
		Persistent terminos = new Persistent("termino"); 
		nodos = terminos.getBy("apartado", apartado);
		// The header goes in only when the section has direct terms, so a section with only
		// children starts with its first child.
		if (nodos.size() > 0) {
			nodos.add(0, persistent);
		}
		List<Persistent> apartados = persistent.getBy("padre", apartado);
		for (Persistent apartado : apartados) {
			nodos.add(apartado);
			nodos.addAll(terminos.getBy("apartado", apartado.get("id")));
		}
		setListAdapter(new SectionListAdapter(this, R.layout.term_item, nodos));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;
		// Only term rows open a term; header rows open nothing.
		if (nodos.get(position).getTable().equals("termino")) {
			intent = new Intent(this, TermActivity.class);		
			intent.putExtra("termino", nodos.get(position).get("id"));
			startActivity(intent);
		}
	}
}
