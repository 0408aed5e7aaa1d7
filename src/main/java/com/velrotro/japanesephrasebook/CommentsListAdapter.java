/*
 * Shows a list of JSON comment objects, one comment_list_item per entry, with "texto" as the title
 * and "user" as the author. setItems replaces the list, and from then on every row is inflated
 * afresh.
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

class CommentsListAdapter extends ArrayAdapter<JSONObject> {

    private boolean refresh = false;
    private Context context;
    
    List<JSONObject> items;

    public CommentsListAdapter(Context context, int textViewResourceId,
                        List<JSONObject> items) {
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
    	return items.size();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	JSONObject item = items.get(position);
        if (v == null || refresh) {
            LayoutInflater vi = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.comment_list_item, null);
        }

        try {
            TextView title = (TextView) v.findViewById(R.id.title);
            // getString throws when a key is missing. If "user" is absent, the title is already
            // set but the author keeps any text left over from a recycled view.
            title.setText(item.getString("texto"));
            
            TextView author = (TextView) v.findViewById(R.id.author);
            author.setText(item.getString("user"));
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
        return v;
    }

}
