/*
 * Lists the lista rows ordered by nombre and opens the tapped one in TermListActivity, passing its
 * id as the lista extra. onCreate opens the database before onResume's query needs it, and the
 * rows are read again on every resume.
 */
package com.velrotro.japanesephrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

/**
 * The user's lists. A list opens its terms in TermListActivity.
 */
public class CustomListsActivity extends DefaultList {
	private List<Persistent> nodos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_lists);
		Persistent.initDatabase(this);
	}

	// Lists made from the term screens in the meantime show up on return
	@Override
	public void onResume() {
		super.onResume();
		nodos = new Persistent("lista").getOrdered("nombre");
		setListAdapter(new AddToListListAdapter(this, R.layout.list_item, nodos));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, TermListActivity.class);
		// The position indexes nodos directly, which holds because the adapter was built on this
		// same list.
		intent.putExtra("lista", nodos.get(position).get("id"));
		startActivity(intent);
	}
}
