/*
 * Searches terms as the user types and opens the chosen one. Every edit of the search box reruns a
 * query over the termino table and refills the list the adapter already holds. When the app's
 * language resource differs from the one stored in ConfigData, onCreate starts a background thread
 * that rewrites each term's ingles column from localized strings behind a blocking progress
 * dialog, then stores the new language.
 */
package com.velrotro.japanesephrasebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends DefaultList {
	private Persistent persistent = new Persistent("termino");
	private String idioma;
	private ArrayList<Persistent> nodos;
	private ProgressDialog dialog;
	private SectionListAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		nodos = new ArrayList<Persistent>();
		setListAdapter(m_adapter = new SectionListAdapter(this, R.layout.term_item, nodos));
		
		EditText search = (EditText)findViewById(R.id.search_string);
		search.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable edit) {
				search(edit.toString());
			}
		});
		
		String idioma_anterior = ConfigData.get("idioma", this);
		// A missing stored language defaults to "en", the language the shipped ingles column holds.
		if (idioma_anterior == null) {
			idioma_anterior = "en";
			ConfigData.set("idioma", idioma_anterior);			
		}
		
		// The current language resource is compared with the stored one to decide on the rewrite;
		// with the default above, a first launch whose language resource is en skips it.
		idioma = getResources().getString(R.string.language);
		if (idioma.equals(idioma_anterior) == false) {
			dialog = ProgressDialog.show(this, "", 
					getResources().getText(R.string.updating_content), true, false);

			ActualizaBusqueda updateThread = new ActualizaBusqueda(this);
			updateThread.start();
		}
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

	public void search(String search_string) {
		// Escape quotes so the text cannot break out of the SQL literal
		String escaped = search_string.replace("'", "''");
		// The list is cleared and refilled in place because the adapter was built on this same
		// list; notifyDataSetChanged then redraws, e.g. typing ka lists rows whose ingles or
		// romaji contains ka.
		nodos.clear();
		nodos.addAll(persistent.getWhere("ingles like '%"+escaped+"%' or romaji like '%"+escaped+"%'"));
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, TermActivity.class);		
		intent.putExtra("termino", nodos.get(position).get("id"));
		startActivity(intent);
	}
	
	private class ActualizaBusqueda extends Thread {
		private SearchActivity vista;
		
		public ActualizaBusqueda(SearchActivity vista) {
			this.vista=vista;
		}
		
		/**
		 * Created during construction, which happens on the main thread in onCreate, so
		 * handleMessage and the dismiss run on the UI thread even though run() sends from the
		 * worker.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dialog.dismiss();
			}
		};

		@Override
		public void run() {
			Persistent tabla = new Persistent("termino");
			List<Persistent> terminos = tabla.getAll();
			Persistent.beginTransaction();
			// Each term is updated on its own; a term with no matching string resource is logged
			// and skipped, keeping its previous ingles value.
			for (Persistent termino : terminos) {
				try {
					termino.set("ingles", getResources().getString(getResources().getIdentifier("termino"+termino.get("id"), "string", getPackageName())));
					termino.save();
				} catch(Exception ex) {
				  ex.printStackTrace();
				}
			}
			Persistent.endTransaction();
			// The language is stored only after all rows are written, so a run cut short is
			// repeated at the next onCreate.
			ConfigData.set("idioma", idioma);

			handler.sendEmptyMessage(0);
		}
	}
}
