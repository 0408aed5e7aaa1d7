/*
 * Renders a mixed list of term rows, section headers and theory entries, and manages
 * multi-selection of rows for adding terms to a list. getItemViewType classifies each row by its
 * table, getView inflates and fills the matching layout, and each checkbox writes a selected flag
 * back into its row. The first check adds a toolbar beside the list whose buttons clear the
 * selection, select all, or send the selected term ids to AddToListActivity and remove the toolbar
 * again.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

class SectionListAdapter extends ArrayAdapter<Persistent> {
	private boolean refresh = false;
	private List<Persistent> items;
	/**
	 * Non-null only while the selection toolbar is attached; it keeps a second check from
	 * inflating another one.
	 */
	private View toolbar = null;
	
	public SectionListAdapter(Context context, int textViewResourceId, List<Persistent> items) {
		super(context, textViewResourceId, items);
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
	public int getItemViewType(int position) {
		// termino rows are type 0, apartado_teoria rows type 2, and any other table type 1; the
		// value picks the layout and matches the count of 3 below.
		return (items.get(position).getTable().equals("termino") ? 0 : (items.get(position).getTable().equals("apartado_teoria") ? 2 : 1)); 
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getView(int position, View convertView, ViewGroup parent) {
		Persistent item = items.get(position);
		View v = convertView;
		if (v == null || refresh == true) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getItemViewType(position) == 0) {
				v = vi.inflate(R.layout.term_item, null);
			} else if (getItemViewType(position) == 2) {
				v = vi.inflate(R.layout.theory_info_item, null);
			} else {
				v = vi.inflate(R.layout.category_list_item, null);
			}
		}
		
		if (getItemViewType(position) == 2) {
			((TextView)v.findViewById(R.id.nombre)).setText(item.get("titulo_"+getContext().getResources().getString(R.string.language)));
		} else if (getItemViewType(position) == 1)  {
			((TextView)v.findViewById(R.id.nombre)).setText(getContext().getResources().getIdentifier("apartado"+item.get("id"), "string", getContext().getPackageName()));
		} else {
			try {
				((TextView)v.findViewById(R.id.ingles)).setText(getContext().getResources().getIdentifier("termino"+item.get("id"), "string", getContext().getPackageName()));
			} catch(Exception ex) {
			  ex.printStackTrace();
			}
			// The pref_text setting picks the second line: hiragana or kanji shows that column;
			// any other value, including the empty default, shows romaji, falling back to hiragana
			// when romaji is empty or just repeats ingles.
			String pref_text = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_text", "");
			if (pref_text.compareTo("hiragana") == 0 || pref_text.compareTo("kanji") == 0) {
				((TextView)v.findViewById(R.id.romaji)).setText(item.get(pref_text));
			} else {
				if (item.get("romaji").equals("") || item.get("romaji").compareTo(item.get("ingles")) == 0) {
					((TextView)v.findViewById(R.id.romaji)).setText(item.get("hiragana"));
				} else {
					((TextView)v.findViewById(R.id.romaji)).setText(item.get("romaji"));
				}
			}
		}

		if (getItemViewType(position) != 2) {
			CheckBox check = (CheckBox)v.findViewById(R.id.selected);
			// A recycled checkbox loses its old listener before setChecked, so binding a row
			// changes no selection; the listener set below reads the position from the tag.
			check.setTag(String.valueOf(position));
			check.setOnCheckedChangeListener(null);
			// The checkbox mirrors the stored flag, so the checked state survives scrolling and
			// view recycling.
			check.setChecked(items.get(position).getInt("selected") == 1);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					int pos = Integer.parseInt(v.getTag().toString());
					items.get(pos).setInt("selected", isChecked ? 1 : 0);
					// Checking a section header also sets every term row directly after it,
					// stopping at the next non-term row; e.g. header at 3, terms at 4 and 5,
					// header at 6 sets rows 3 to 5.
					if (getItemViewType(pos) == 1) {
						for (int i = pos + 1; i < items.size() && getItemViewType(i) == 0; i++) {
							items.get(i).setInt("selected", isChecked ? 1 : 0);
						}
						notifyDataSetChanged();
					}
					if (toolbar == null && isChecked == true) {
						LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						toolbar = vi.inflate(R.layout.select_action, null);
						((ViewGroup) parent.getParent()).addView(toolbar);
						toolbar.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								for (Persistent item: items) {
									item.setInt("selected", 0);
								}
								((ViewGroup) toolbar.getParent()).removeView(toolbar);
								notifyDataSetChanged();
								toolbar = null;
							}
						});
						toolbar.findViewById(R.id.selectall).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								for (Persistent item: items) {
									item.setInt("selected", 1);
								}
								notifyDataSetChanged();
							}
						});
						toolbar.findViewById(R.id.add_to_list).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ArrayList<Integer> selectedArray = new ArrayList<Integer>();
								for (Persistent item: items) {
									// Only term rows contribute ids, so checked headers are
									// ignored here, and every row's flag is cleared in the same
									// pass.
									if (item.getInt("selected") ==  1 && item.getTable().equals("termino")) {
										selectedArray.add(item.getInt("id"));
									}
									item.setInt("selected", 0);
								}
								
								Intent intent;
								intent = new Intent(getContext(), AddToListActivity.class);
								intent.putExtra("terminos",selectedArray);
								getContext().startActivity(intent);

								((ViewGroup) toolbar.getParent()).removeView(toolbar);
								notifyDataSetChanged();
								toolbar = null;
							}
						});
					}
				}		
			});
		}
		
		return v;
	}
}
