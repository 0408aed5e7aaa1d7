/*
 * Loads the terms linked to one custom list through the termino_lista table and titles the screen
 * with the list's nombre. A tapped term opens in TermActivity, and the practice button sends the
 * whole list to CreateExerciseActivity. The lista extra arrives as a String and is parsed to an
 * int only to load the title row.
 */
package com.velrotro.japanesephrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

/**
 * The terms of one custom list ("lista", an id as a String). They can be selected and removed,
 * opened, or practised through CreateExerciseActivity.
 */
public class TermListActivity extends DefaultList {
	private String lista;
	private List<Persistent> nodos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_term_list);

		lista = getIntent().getExtras().getString("lista");
		setTitle(new Persistent(this, "lista", Integer.parseInt(lista)).get("nombre"));

		// Read once in onCreate, so terms changed elsewhere appear only when the screen is created
		// again.
		nodos = Persistent.getRows("termino", "id in (select termino from termino_lista where lista=" + lista + ")", "id", null);
		setListAdapter(new CustomExerciseListAdapter(this, lista, R.layout.term_item, nodos));

		findViewById(R.id.practice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CreateExerciseActivity.class);
				intent.putExtra("lista", lista);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, TermActivity.class);
		intent.putExtra("termino", nodos.get(position).get("id"));
		startActivity(intent);
	}
}
