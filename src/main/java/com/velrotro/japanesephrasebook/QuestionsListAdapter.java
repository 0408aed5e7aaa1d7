/*
 * Binds question rows, each a Persistent record, into the question_item layout, showing its
 * localized English term, its romaji and its kanji.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

class QuestionsListAdapter extends ArrayAdapter<Persistent> {
	private Context context;
	private boolean refresh = false;
	List<Persistent> items;
	

	public QuestionsListAdapter(Context context, int textViewResourceId, List<Persistent> items) {
		super(context, textViewResourceId, items);
		this.context=context;
		this.items=items;
	}
	
	/**
	 * Swapping the list sets refresh, and nothing clears it, so every later getView inflates a
	 * fresh row instead of reusing convertView.
	 */
	public void setItems(List<Persistent> items) {
		this.items = items;
		refresh=true;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getView(int position, View convertView, ViewGroup parent) {
		Persistent item = items.get(position);
		View v = convertView;
		if (v == null || refresh == true) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.question_item, null);
		}
		
		// The English text is a string resource looked up by the name termino plus the row id,
		// e.g. termino42; a missing name yields id 0, setText throws, and the catch leaves that
		// field unchanged.
		try {
			((TextView)v.findViewById(R.id.ingles)).setText(getContext().getResources().getIdentifier("termino"+item.get("id"), "string", getContext().getPackageName()));
		} catch(Exception ex) {
		  ex.printStackTrace();
		}
		((TextView)v.findViewById(R.id.romaji)).setText(item.get("romaji"));
		((TextView)v.findViewById(R.id.kanji)).setText(item.get("kanji"));
		
		return v;
	}

}
