/*
 * Shows exercise sections with a count of active questions and a toggle button that activates or
 * deactivates the questions of a section and its child rows in one transaction. Each tap reads the
 * exercise's word class, finds the matching terms per section, creates or updates a
 * pregunta_ejercicio row for each, then updates num_activas on the list rows and redraws.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

class SectionsListAdapter extends ArrayAdapter<Persistent> {
	private Context context;
	private boolean refresh = false;
	List<Persistent> items;
	private Integer ejercicio;

	public SectionsListAdapter(Context context, int textViewResourceId, List<Persistent> items, Integer ejercicio) {
		super(context, textViewResourceId, items);
		this.context=context;
		this.items=items;
		this.ejercicio=ejercicio;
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
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View getView(int position, View convertView, ViewGroup parent) {
		Persistent item = items.get(position);
		View v = convertView;
		if (v == null || refresh == true) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.exercise_setions_item, null);
		}
		
		ImageButton i = (ImageButton)v.findViewById(R.id.activas);
		// The icon reflects how many questions are active: none, all (num_activas equals
		// num_preguntas), or some, e.g. 3/5 shows semi_voto.
		if (item.getInt("num_activas") == 0) {
			i.setImageResource(R.drawable.no_voto);
		} else {
			if (item.getInt("num_activas").equals(item.getInt("num_preguntas"))) {
				i.setImageResource(R.drawable.voto);
			} else {
				i.setImageResource(R.drawable.semi_voto);
			}
		}
		((TextView)v.findViewById(R.id.questions)).setText(item.get("num_activas") + "/" + item.get("num_preguntas"));

		try {
			((TextView)v.findViewById(R.id.title)).setText(getContext().getResources().getIdentifier("apartado"+item.get("id"), "string", getContext().getPackageName()));
		} catch(Exception ex) {
		  ex.printStackTrace();
		}
		i.setTag(String.valueOf(position));		
		i.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Persistent ejercicio_obj = new Persistent("ejercicio", ejercicio);
				Integer clase_palabra = ejercicio_obj.getInt("clase_palabra");
				
				// Word classes 10 and 11 are queried as class 3 when selecting terms.
				if (clase_palabra == 10 || clase_palabra == 11) {
					clase_palabra = 3;
				}
				
				
				Integer activar;
				int pos = Integer.parseInt(v.getTag().toString());
				
				Persistent.beginTransaction();
				
				int apartado_anterior = items.get(pos).getInt("id");

				// The tap toggles: a fully active section is turned off, and anything less,
				// including partly active, is turned fully on.
				if (items.get(pos).getInt("num_activas").equals(items.get(pos).getInt("num_preguntas"))) {
					activar = 0;
				} else {
					activar = 1;
				}
				
				// The clicked row is always handled; the loop then continues over following rows
				// whose padre is the clicked row's id, stopping at the first row that is not its
				// child.
				do {
					if (activar == 0) {
						items.get(pos).setInt("num_activas", 0);
					} else {
						items.get(pos).setInt("num_activas", items.get(pos).getInt("num_preguntas"));
					}
						
					List<Persistent> terminos = Persistent.getRows("termino", "frase="+clase_palabra+" and apartado="+items.get(pos).get("id"), null, null);
					
					for (Persistent termino: terminos) {
						Persistent pregunta = Persistent.getRow("pregunta_ejercicio", "ejercicio=" + ejercicio + " and termino="+termino.get("id"), null);				
						// A term with no question row for this exercise gets a new one with zero
						// fallos and aciertos_seguidos; existing rows keep their counters and only
						// change activa.
						if (pregunta == null) {
							pregunta = new Persistent("pregunta_ejercicio");
							pregunta.setInt("ejercicio", ejercicio);
							pregunta.set("termino", termino.get("id"));
							pregunta.set("fallos", "0");	
							pregunta.set("aciertos_seguidos", "0");	
							pregunta.set("apartado", termino.get("apartado"));
						}
						if (activar == 0) {
							pregunta.set("activa", "0");	
						} else {
							pregunta.set("activa", "1");	
						}
						pregunta.save();
					}
					pos++;
				} while (pos < items.size() && items.get(pos).getInt("padre") == apartado_anterior);
				
				Persistent.endTransaction();
				
				notifyDataSetChanged();
			}
		});	

		return v;
	}

}
