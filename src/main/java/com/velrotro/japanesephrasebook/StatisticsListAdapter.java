/*
 * Fills list_item rows with a title for each statistics entry, choosing the text by the row's id
 * field.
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

class StatisticsListAdapter extends ArrayAdapter<Persistent> {
	private Context context;
	private boolean refresh = false;
	private List<Persistent> items;
	

	public StatisticsListAdapter(Context context, int textViewResourceId, List<Persistent> items) {
		super(context, textViewResourceId, items);
		this.context=context;
		this.items=items;
	}
	
	public void setItems(List<Persistent> items) {
		this.items = items;
		refresh=true;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Persistent item = items.get(position);
		View v = convertView;
		if (v == null || refresh == true) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.list_item, null);

		}
		
		// Rows with id 0 show their nombre; other ids show the string resource named apartado plus
		// the id, e.g. apartado7; rows without an id show nombre when present, otherwise the field
		// keeps whatever a recycled view held.
		if (item.get("id") != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			if (item.getInt("id") == 0) {
				// The null checks on toptext let a layout without that view pass through
				// untouched.
				if (tt != null) {
					tt.setText(item.get("nombre"));
				}
			} else {
				if (tt != null) {
					tt.setText(context.getResources().getIdentifier("apartado"+item.get("id"), "string", context.getPackageName()));
				}
			}
		} else {
			String titulo = item.get("nombre");
			if (titulo != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					tt.setText(titulo);
				}
			}
		}

		return v;
	}

}
