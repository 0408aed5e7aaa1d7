package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

public class ExerciseQuestionsMenuActivity extends ListActivity {
	private List<Persistent> nodos;
	private SectionsListAdapter adapter;
	private Integer ejercicio;
	private Persistent info_ejercicio;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_exercise_questions_menu);
		ejercicio = getIntent().getExtras().getInt("ejercicio");
		// Loaded once; getNodos reads both clase_palabra and id from this row.
		info_ejercicio = new Persistent("ejercicio", ejercicio);
		
    	// Obtenemos la lista de apartados y subapartados que contienen términos
        nodos = getNodos();
        setListAdapter(adapter = new SectionsListAdapter(this, R.layout.exercise_setions_item, nodos, ejercicio));
	}
	
	
	// Al regresar a esta activity hay que refrescar los datos
	@Override
	public void onResume() {
	    super.onResume();
	    // Refilled in place because the adapter holds this list object.
	    nodos.clear();
	    nodos.addAll(getNodos());
	    adapter.notifyDataSetChanged();
	}
	
	
	// Método que crea la lista de nodos (apartados o subapartados) con sus contadores de preguntas
	public List<Persistent> getNodos() {
		List<Persistent> nodos = new ArrayList<Persistent>();
		
		boolean insertado;
		int preguntas, preguntasActivas;
    	int numPreguntas, numPreguntasActivas;
		List<Persistent> apartados;
		Persistent persistent = new Persistent(this, "apartado"); // Apartados
		
		// Ordenamos los apartados y subapartados según el orden en el que se deberían ver
		int clase_palabra = info_ejercicio.getInt("clase_palabra");
		// Classes 10 and 11 each select one fixed apartado and are then counted as frase 3.
		if (clase_palabra == 10) {
			apartados = persistent.getWhere("gratis=1 and id=11", "orden");
			clase_palabra = 3;
		} else if (clase_palabra == 11) {
			apartados = persistent.getWhere("gratis=1 and id=16", "orden");
			clase_palabra = 3;
		} else {
			List<Persistent> raiz = persistent.getBy("padre", "0");
			apartados = persistent.getWhere("gratis=1 and padre="+raiz.get(0).get("id"), "orden");
		}
		
		for (Persistent apartado: apartados) {
			insertado = false;
			
			// Calculamos los valores locales de este nodo, sin contar sus subnodos
			// Términos que contiene el apartado. Cuando no es subapartado cuenta los términos directamente relacionados con el
			preguntas = Integer.parseInt(Persistent.getValue("count(*)", "termino", "frase="+clase_palabra+" and apartado="+apartado.get("id"), this));
			preguntasActivas = Integer.parseInt(Persistent.getValue("count(*)", "termino t, pregunta_ejercicio p", "p.termino=t.id and p.ejercicio="+info_ejercicio.get("id")+
					" and p.activa=1 and t.frase="+clase_palabra+" and t.apartado="+apartado.get("id"), this));
			
			// The apartado is listed once, and always before its children, either here or before
			// its first non-empty subapartado.
			if (preguntas > 0) {
				nodos.add(apartado);
				insertado = true;
			}
			
			// El apartado actual inicia con sus valores locales y les sumará los subnodos cuando los obtenga
			numPreguntas = preguntas;
			numPreguntasActivas = preguntasActivas;
			
			// Cuando no se trata de frases sino palabras existen subapartados
			List<Persistent> subapartados = persistent.getWhere("padre="+apartado.get("id"), "orden");
			for (Persistent subapartado: subapartados) {
				preguntas = Integer.parseInt(Persistent.getValue("count(*)", "termino", "frase="+clase_palabra+" and apartado="+subapartado.get("id"), this));
				preguntasActivas = Integer.parseInt(Persistent.getValue("count(*)", "termino t, pregunta_ejercicio p", "p.termino=t.id and p.ejercicio="+info_ejercicio.get("id")+
						" and p.activa=1 and t.frase="+clase_palabra+" and t.apartado="+subapartado.get("id"), this));
				
				// Insertamos sólo los subapartados que contengan términos
				if (preguntas > 0) {
					// Antes del subapartado se debe añadir su apartado si no se ha hecho ya
					if (!insertado) {
						nodos.add(apartado);
						insertado = true;
					}
					
					nodos.add(subapartado);
					
					// Empty subapartados are neither listed nor added to the totals.
					subapartado.setInt("num_preguntas", preguntas);
					subapartado.setInt("num_activas", preguntasActivas);
					
					numPreguntas += preguntas;
					numPreguntasActivas += preguntasActivas;
				}
			}
			
			// The totals are set even when the apartado itself is not listed.
			apartado.setInt("num_preguntas", numPreguntas);
			apartado.setInt("num_activas", numPreguntasActivas);
		}
		
		return nodos;
	}

	
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent irQuestionsList = new Intent(this, ExerciseQuestionsListActivity.class);
		// ExerciseQuestionsListActivity reads this extra with getString and parses it as an
		// integer.
		irQuestionsList.putExtra("apartado", nodos.get(position).get("id"));
		irQuestionsList.putExtra("ejercicio", ejercicio);
		startActivity(irQuestionsList);
	}
}
