package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

public class ExerciseQuestionsActivity extends ListActivity {
	private List<Persistent> nodos = new ArrayList<Persistent>();
	private QuestionsListAdapter adapter;
	private Integer ejercicio;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras with "ejercicio", otherwise getExtras() is null;
		// a missing key reads as 0.
		ejercicio = getIntent().getExtras().getInt("ejercicio");
		setContentView(R.layout.activity_exercise_questions);
		
		loadQuestions();
        // The adapter keeps this same nodos list, so onResume refills it in place instead of
        // replacing it.
        setListAdapter(adapter = new QuestionsListAdapter(this, R.layout.question_item, nodos));
        
       
        // El botón de elegir sección es un listener que cambia de actividad
        ((Button) findViewById(R.id.choose_questions)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent irQuestionsList = new Intent(getApplicationContext(), ExerciseQuestionsMenuActivity.class);
        		irQuestionsList.putExtra("ejercicio", ejercicio);
        		startActivity(irQuestionsList);
        	}
        });
        

        ((Button) findViewById(R.id.learn)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Persistent info_ejercicio = new Persistent("ejercicio", ejercicio);
        		
        		// Every listed term ends up with an active question row: missing rows are created
        		// with zero failures and zero streak, and inactive rows are reactivated.
        		for (Persistent nodo: nodos) {
            		Persistent pregunta = Persistent.getRow("pregunta_ejercicio", "ejercicio="+ejercicio+" and termino="+nodo.get("id"), null);
            		
            		if (pregunta == null) {
            			pregunta = new Persistent("pregunta_ejercicio");
            			pregunta.setInt("ejercicio", ejercicio);
            			pregunta.set("termino", nodo.get("id"));
            			pregunta.set("fallos", "0");
            			pregunta.set("aciertos_seguidos", "0");
            			pregunta.set("apartado", nodo.get("apartado"));
            			pregunta.set("activa", "1");
            			pregunta.save();
            		} else {
            			if (pregunta.getInt("activa") == 0) {
            				pregunta.set("activa", "1");
            				pregunta.save();
            			}
            		}
            	}
        		
            	Intent nuevoEjercicio;
            	// Types 0 and 2 each have their own screen and any other value is treated as a
            	// written exercise; for those, respuesta above 1 opens Write, otherwise
            	// WriteResponse.
            	if (info_ejercicio.getInt("tipo") == 0) {
            		// Ejercicio tipo 0 = Selección de opciones
            		nuevoEjercicio = new Intent(getApplicationContext(), ChooseOptions.class);
            	} else if (info_ejercicio.getInt("tipo") == 2) {
            		// Ejercicio tipo 2 = Traducción de frases
            		nuevoEjercicio = new Intent(getApplicationContext(), ExerciseSentenceActivity.class);
            	} else {
            		// Ejercicio tipo 1 = Ejercicio escrito
            		if (info_ejercicio.getInt("respuesta") > 1) {
            			nuevoEjercicio = new Intent(getApplicationContext(), Write.class);
            		} else {
            			nuevoEjercicio = new Intent(getApplicationContext(), WriteResponse.class);
            		}
            	}
            	
            	nuevoEjercicio.putExtra("tipo", 10);
            	nuevoEjercicio.putExtra("ejercicio", ejercicio);
            	startActivity(nuevoEjercicio);
            }
        });
	}
	
	
	// Al cambiar de activity todo el tiempo hay que refrescar los datos cuando regresamos aquí
	@Override
	public void onResume() {
	    super.onResume();
	    // onResume also runs right after onCreate, so without this clear the first load would be
	    // appended twice.
	    nodos.clear();
	    
	    loadQuestions();
	    adapter.notifyDataSetChanged();
	}
	

	// Método que genera la lista de términos que aparecerán en la activity  
	public void loadQuestions() {		
		// Info del ejercicio
		Persistent info_ejercicio = new Persistent("ejercicio", ejercicio);
		int n_preg = info_ejercicio.getInt("num_preguntas"); // Número de preguntas que tiene el ejercicio
		int n_nuevas = info_ejercicio.getInt("num_nuevas"); // Número de preguntas nuevas que tiene el ejercicio
		
		// Primero los repasos, y el hueco restante se completa con preguntas nuevas y después con términos sin pregunta
		nodos.addAll(getRepaso(n_preg-n_nuevas));
		nodos.addAll(0, getNuevas(n_preg-nodos.size()));
		nodos.addAll(0, getTerminos(n_preg-nodos.size()));
	}
	
	
	// Preguntas que el usuario aún no ha respondido
	public List<Persistent> getNuevas(int num) {
		// Takes active questions with no failures and no streak, up to num, ordered by term.
		List<Persistent> result = Persistent.getRows("termino", "id in (select termino from pregunta_ejercicio where  activa=1 and fallos=0 and aciertos_seguidos=0 and ejercicio="+ejercicio
				+" order by termino limit "+num+")", "id", ""+num);
		
		// Untouched inactive questions are used only when the active ones do not reach num.
		if (result.size() < num) {
			result.addAll(Persistent.getRows("termino", "id in (select termino from pregunta_ejercicio where activa=0 and fallos=0 and aciertos_seguidos=0 and ejercicio="+ejercicio
					+" order by termino limit "+num+")", "id", ""+(num-result.size())));
		}
		
		return result;
	}

	
	// Método que devuelve una lista de términos a repasar
	public List<Persistent> getRepaso(int num) {
		// Primera necesidad: términos con fallos y sin aciertos seguidos, ordenados por último repaso
		List<Persistent> result = Persistent.getRows("termino", "id in (select termino from pregunta_ejercicio where activa=1 and "
				+"fallos>0 and aciertos_seguidos=0 and ejercicio="+ejercicio+" order by ultimo_repaso limit "+num+")", "id", ""+num);
		
		// Segunda necesidad: términos que ya están asimilados pero deben repasarse periodicamente
		result.addAll(Persistent.getRows("termino", "id in (select termino from pregunta_ejercicio where activa=1 and aciertos_seguidos>0 and ejercicio="+ejercicio+
				" order by ultimo_repaso limit "+(num-result.size())+")", "id", ""+(num-result.size())));

		// Failed terms with no streak come first, so the second query asks only for the rest; for
		// example, num 7 with 4 failed terms asks for 3 learned ones.
		return result;
	}
	
	
	// Método que genera una lista de términos
	public List<Persistent> getTerminos(int num) {
		// Info del ejercicio
		Persistent info_ejercicio = new Persistent("ejercicio", ejercicio);
		List<Persistent> result = new ArrayList<Persistent>();
		
		List<Persistent> apartados;
		Persistent persistent = new Persistent(this, "apartado");
		
		// Ordenamos los apartados y subapartados según el orden en el que se deberían ver
		int clase_palabra = info_ejercicio.getInt("clase_palabra");
		// Values 10 and 11 each restrict the search to one fixed apartado and are then looked up
		// as frase 3.
		if (clase_palabra == 10) {
			apartados = persistent.getWhere("gratis=1 and id=11", "orden");
			clase_palabra = 3;
		} else if (clase_palabra == 11) {
			apartados = persistent.getWhere("gratis=1 and id=16", "orden");
			clase_palabra = 3;
		} else {
			// Otherwise the top level is the children of the first root apartado (padre 0),
			// limited to gratis=1.
			List<Persistent> raiz = persistent.getBy("padre", "0");
			apartados = persistent.getWhere("gratis=1 and padre="+raiz.get(0).get("id"), "orden");
		}
		
		List<Persistent> subapartados;
		List<Persistent> terminos;
		for (Persistent apartado: apartados) {
			// With class 1, terms hang directly from the apartado; with any other class they hang
			// from its subapartados.
			if (clase_palabra != 1) {
				subapartados = persistent.getWhere("padre="+apartado.get("id"), "orden");
				for (Persistent subapartado: subapartados) {
					// Skips terms that already have a question in this exercise; the limit is what
					// is still missing to reach num.
					terminos = Persistent.getRows("termino", "id not in (select termino from pregunta_ejercicio where ejercicio="+ejercicio+")"
							+" and frase="+clase_palabra+" and apartado="+subapartado.get("id"), "orden", ""+(num-result.size()));
					result.addAll(terminos);
					
					// This break leaves only the subapartado loop; the check below also stops the
					// outer loop.
					if (result.size() == num) {
						break;
					}
				}
			} else {
				// Cuando empezamos con las frases ya no hay subapartados, así que los incluimos directamente
				terminos = Persistent.getRows("termino", "id not in (select termino from pregunta_ejercicio where ejercicio="+ejercicio+")"
						+" and frase="+clase_palabra+" and apartado="+apartado.get("id"), "orden", ""+(num-result.size()));
				result.addAll(terminos);
				
				if (result.size() == num) {
					break;
				}
			}
			
			if (result.size() == num) {
				break;
			}
		}
		
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exercise_questions, menu);
		return true;
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        // Only the configuration item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.configure_exercise) {
            Intent irConfiguración = new Intent(getApplicationContext(), ConfigExerciseActivity.class);
            irConfiguración.putExtra("ejercicio", ejercicio);
            startActivity(irConfiguración);
        } else {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
}
