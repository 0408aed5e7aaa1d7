/*
 * Backs a grid with two parallel arrays, both indexed by position: a string-resource id for each
 * cell's label and a drawable id for its icon. getCount reads tags alone, so imageId must be at
 * least as long. A convertView handed in by the grid is reused instead of inflating grid_item
 * again, and both label and icon are reset on every call.
 */
package com.velrotro.japanesephrasebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One grid cell per entry of tags (string ids) with the image of the same index in imageId.
 */
class ImageAdapter extends BaseAdapter {
	private Context context;
	private int[] tags;
	private int[] imageId;

	public ImageAdapter(Context context, int[] tags, int[] imageId) {
		this.context = context;
		this.tags = tags;
		this.imageId = imageId;
	}

	@Override
	public int getCount() {
		return tags.length;
	}

	@Override
	public Object getItem(int position) {
		return tags[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.grid_item, parent, false);
		}
		((TextView) v.findViewById(R.id.toptext)).setText(tags[position]);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(imageId[position]);
		return v;
	}
}
