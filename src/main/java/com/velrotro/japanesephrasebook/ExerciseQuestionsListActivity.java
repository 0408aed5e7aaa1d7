/*
 * Lets the user choose which terms of one section are active questions in an exercise. onCreate
 * builds a flat list: the section followed by its own terms, then each subsection followed by its
 * terms. Each term gets an "activa" value copied from its pregunta_ejercicio row, or 0 when no row
 * exists. Tapping a term flips that value both in the list and in the database row, creating the
 * row when needed, and then redraws the list.
 */
package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

public class ExerciseQuestionsListActivity extends ListActivity {
	private String apartado;
	private Integer ejercicio;
	private List<Persistent> nodos;
	private ChooseQuestionsListAdapter adapter;
	private Persistent persistent;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_questions_list);
		
		// The starting intent must carry the int extra "ejercicio" and the string extra
		// "apartado". The latter is parsed with parseInt, so it must be numeric.
		ejercicio = getIntent().getExtras().getInt("ejercicio");
		Persistent info_ejercicio = new Persistent("ejercicio", ejercicio);
		
		int clase_palabra = info_ejercicio.getInt("clase_palabra");
		// Word classes 10 and 11 are queried as frase=3, the same mapping used in getTerminos and
		// getNodos.
		if (clase_palabra == 10 || clase_palabra == 11) {
			clase_palabra = 3;
		}
		
		// Es el apartado de los términos que vamos a elegir
		apartado = getIntent().getExtras().getString("apartado");
		persistent = new Persistent(this, "apartado", Integer.parseInt(apartado));
		
		// Adecuamos el título a la sección que vamos a ver
        int resID = getResources().getIdentifier("apartado"+persistent.get("id"), "string", getPackageName());
        setTitle(resID);

		// Ponemos primero los términos directamente relacionados con el apartado
        nodos = Persistent.getRows("termino", "apartado="+apartado+" and frase="+clase_palabra, "orden", null);
        
    	// The section header is only inserted when it has direct terms. A section without direct
    	// terms starts with its first subsection.
    	if (nodos.size() > 0) {
    		nodos.add(0, persistent);
    	}
    	
    	// Obtenemos los subapartados que tiene el apartado
    	List<Persistent> apartados = persistent.getBy("padre", apartado);
    	// This loop variable shadows the apartado field, so inside the loop it is the subsection
    	// record, not the id string.
    	for (Persistent apartado: apartados) {
    		nodos.add(apartado);
  		
    		nodos.addAll(Persistent.getRows("termino", "apartado="+apartado.get("id")+" and frase="+clase_palabra, "orden", null));
    	}
    	
	
    	// Miramos si alguno de los términos ya está activo
    	for (Persistent nodo: nodos) {
    		// Section rows are skipped here. Only term rows carry an activa value for the adapter.
    		if (nodo.getTable().equals("termino")) {
    			Persistent pregunta = Persistent.getRow("pregunta_ejercicio", "ejercicio="+ejercicio+" and termino="+nodo.get("id"), null);
        		if (pregunta == null) {
        			nodo.set("activa", "0");
        		} else {
        			nodo.set("activa", pregunta.get("activa"));
        		}
    		}
    	}
        
        setListAdapter(adapter = new ChooseQuestionsListAdapter(this, R.layout.exercise_setions_item, nodos));
	}
	

	// Al pinchar en un término se desactiva o se inserta como pregunta del ejercicio actual
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		// The lookup runs for every tap, including taps on section rows, but the row is only saved
		// for term rows.
		Persistent pregunta = Persistent.getRow("pregunta_ejercicio", "ejercicio="+ejercicio+" and termino="+nodos.get(position).get("id"), null);
		if (pregunta == null) {
			pregunta = new Persistent("pregunta_ejercicio");
			pregunta.setInt("ejercicio", ejercicio);
			pregunta.set("termino", nodos.get(position).get("id"));
			pregunta.set("fallos", "0");
			pregunta.set("aciertos_seguidos", "0");
			pregunta.set("apartado", nodos.get(position).get("apartado"));
		}
		
		if (nodos.get(position).getTable().equals("termino")) {
			// A null activa counts as inactive. For example, activa 0 or null becomes 1, and
			// activa 1 becomes 0.
			if (nodos.get(position).getInt("activa") == null || nodos.get(position).getInt("activa") == 0) {
				nodos.get(position).setInt("activa", 1);
				pregunta.set("activa", "1");
			} else {
				nodos.get(position).setInt("activa", 0);
				pregunta.set("activa", "0");
			}
			
			// A new row is stored with fallos and aciertos_seguidos at 0, which is the state
			// getNuevas in ExerciseQuestionsActivity selects as new questions.
			pregunta.save();
		}
		
		adapter.notifyDataSetChanged();
	}
}
