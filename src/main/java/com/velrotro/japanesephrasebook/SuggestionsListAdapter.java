/*
 * Renders each suggestion JSON object as a row with its title and a formatted votes-and-comments
 * line. It counts and reads rows from its own items reference; setItems swaps that list and forces
 * every later row to be inflated afresh.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SuggestionsListAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * Once setItems sets it, it stays true, so every later getView inflates a new row instead of
	 * reusing convertView.
	 */
	private boolean refresh = false;
	List<JSONObject> items;
	private Context context;

	public SuggestionsListAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

	public void setItems(List<JSONObject> items) {
		this.items = items;
		refresh = true;
	}

	@Override
	public int getCount() {
		// Counts this adapter's own items, which after setItems may differ from the list given to
		// the superclass.
		return items.size();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject i = items.get(position);
		View v = convertView; 
		
		if (v == null || refresh ) {
		    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.suggestion_list_item, null);
		}
		
		// R.string.votes_comments is formatted with the votes string, then the comments string; a
		// missing key skips the rest, so a reused row keeps its old text.
		try {

			((TextView) v.findViewById(R.id.title)).setText(i.getString("title"));
			((TextView) v.findViewById(R.id.activity_info)).setText(String.format(getContext().getResources().getString(R.string.votes_comments),i.getString("votes"),i.getString("comments")));
				
		} catch (JSONException e) {
			e.printStackTrace();
		}		

		return v;
	}
}
