/*
 * Edits an existing exercise record or creates a new one, using spinners and two number fields. A
 * positive "ejercicio" extra loads the record, fills the form and locks the word-kind spinner;
 * otherwise a new record gets its "orden" from the table. The arrays opciones, respuestas and
 * clase_preguntas translate spinner positions into stored values, and indexOf translates them
 * back. The exercise-type listener keeps the options spinner and the answer choices consistent
 * with the type. Save copies every field into the record, checks the two counts and persists it.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.Arrays;

public class ConfigExerciseActivity extends Activity {

	/**
	 * Position i of num_options stores opciones[i], e.g. position 2 stores 6.
	 */
	private Integer[] opciones = {2, 4, 6, 8};
	/**
	 * Replaced by {1,2,3} whenever tipo is 2 to match the shorter ordering answer list, so
	 * position 0 then stores 1.
	 */
	private Integer[] respuestas = {0, 1, 2, 3};
    /**
     * Position 3 holds value 1, the word kind that gets the sentence exercise options.
     */
    private Integer[] clase_preguntas = {2, 10, 11, 1};
    /**
     * Selection listeners and Save dereference this, so it must be assigned in onCreate before any
     * of them runs.
     */
    private Persistent info_ejercicio;
    private int ejercicio;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_exercise);
		
		// Lets the anonymous kind-of-word listener build adapters from the activity.
		context = this;
		
        final Spinner exercise_types = (Spinner) findViewById(R.id.exercise_type);
        exercise_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Spinner num_options = (Spinner) findViewById(R.id.num_options);
                // The option count only applies to type 0, so the spinner is disabled for every
                // other type.
                num_options.setEnabled(((Spinner) findViewById(R.id.exercise_type)).getSelectedItemPosition() == 0);
                info_ejercicio.setInt("tipo", ((Spinner) findViewById(R.id.exercise_type)).getSelectedItemPosition());
                // The answer is converted to its stored value with the current respuestas before
                // the adapter swap below. indexOf can then reselect the same stored value in the
                // new array; e.g. position 2 under {0,1,2,3} stores 2, which becomes position 1
                // under {1,2,3}.
                info_ejercicio.setInt("respuesta", respuestas[((Spinner) findViewById(R.id.answer)).getSelectedItemPosition()]);
                
                if (2 == info_ejercicio.getInt("tipo")) {
                    final Spinner answer = (Spinner) findViewById(R.id.answer);
                    ArrayAdapter<CharSequence> qAdapter = ArrayAdapter.createFromResource(ConfigExerciseActivity.this,
                            R.array.qa_options_order,
                            android.R.layout.simple_spinner_item);
                    qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    answer.setAdapter(qAdapter);
                    // Must change together with the ordering adapter, or Save would map positions
                    // through the wrong array.
                    respuestas = new Integer[] {1,2,3};
                    ((Spinner) findViewById(R.id.answer)).setSelection(Arrays.asList(respuestas).indexOf(info_ejercicio.getInt("respuesta")));
                } else {
                    final Spinner answer = (Spinner) findViewById(R.id.answer);
                    ArrayAdapter<CharSequence> qAdapter = ArrayAdapter.createFromResource(ConfigExerciseActivity.this,
                            R.array.qa_options,
                            android.R.layout.simple_spinner_item);
                    qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    answer.setAdapter(qAdapter);
                    respuestas = new Integer[] {0,1,2,3};
                    ((Spinner) findViewById(R.id.answer)).setSelection(Arrays.asList(respuestas).indexOf(info_ejercicio.getInt("respuesta")));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {;}
        });

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Concatenating with "" turns the CharSequence into a String.
            	info_ejercicio.set("nombre", "" + ((TextView) findViewById(R.id.title)).getText());
            	info_ejercicio.setInt("num_opciones", opciones[((Spinner) findViewById(R.id.num_options)).getSelectedItemPosition()]);
            	info_ejercicio.setInt("clase_palabra", clase_preguntas[((Spinner) findViewById(R.id.kind_of_word)).getSelectedItemPosition()]);
            	info_ejercicio.setInt("tipo", ((Spinner) findViewById(R.id.exercise_type)).getSelectedItemPosition());
            	info_ejercicio.setInt("pregunta", ((Spinner) findViewById(R.id.question)).getSelectedItemPosition());
            	// Uses whichever respuestas matches the answer adapter currently shown.
            	info_ejercicio.setInt("respuesta", respuestas[((Spinner) findViewById(R.id.answer)).getSelectedItemPosition()]);
            	info_ejercicio.setInt("pronuncia", ((Spinner) findViewById(R.id.pronunce)).getSelectedItemPosition());
            	// Empty or non-numeric counts save nothing and ask for a number.
            	try {
            		// Both counts are parsed before anything is saved, so a bad second field still
            		// leaves the record unsaved.
            		info_ejercicio.setInt("num_preguntas", Integer.parseInt("" + ((TextView) findViewById(R.id.questions)).getText()));
            		info_ejercicio.setInt("num_nuevas", Integer.parseInt("" + ((TextView) findViewById(R.id.new_questions)).getText()));
            	} catch (NumberFormatException e) {
            		Toast.makeText(ConfigExerciseActivity.this, R.string.enter_a_number, Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// Reached only when both counts parsed; finish then returns to the caller.
            	info_ejercicio.save();
            	finish();
            	
            }
        });
        
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the key is absent, which takes the new-record branch.
        ejercicio = extras.getInt("ejercicio");
        
        if (ejercicio >0) {
	        info_ejercicio = new Persistent("ejercicio", ejercicio);

	        TextView texto = (TextView) findViewById(R.id.title);
	        // An empty custom name falls back to the "trad_" column for the language named by the
	        // language string resource.
	        if (info_ejercicio.get("nombre").length()>0)
	        	texto.setText(info_ejercicio.get("nombre"));
	        else
	        	texto.setText(info_ejercicio.get("trad_" + getResources().getString(R.string.language)));
	        
	        
	        ((Spinner) findViewById(R.id.kind_of_word)).setEnabled(false);

	        final Spinner num_options = (Spinner) findViewById(R.id.num_options);
            num_options.setEnabled(info_ejercicio.getInt("tipo") == 0);
            
	        // The word kind stored as 1 (index 3) gets the sentence exercise types.
	        if (3 == Arrays.asList(clase_preguntas).indexOf(info_ejercicio.getInt("clase_palabra"))){
	            ArrayAdapter<CharSequence> tAdapter = ArrayAdapter.createFromResource(this,
	                    R.array.exercise_options_sentence,
	                    android.R.layout.simple_spinner_item);
	            tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            exercise_types.setAdapter(tAdapter);
	        } else {
	            ArrayAdapter<CharSequence> tAdapter = ArrayAdapter.createFromResource(this,
	                                            R.array.exercise_options,
	                                            android.R.layout.simple_spinner_item);
	            tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            exercise_types.setAdapter(tAdapter);
	
	        }


            // The adapter and respuestas are swapped before the selections below, so the stored
            // answer is looked up in the matching array.
            if (2 == info_ejercicio.getInt("tipo")) {
                final Spinner answer = (Spinner) findViewById(R.id.answer);
                ArrayAdapter<CharSequence> qAdapter = ArrayAdapter.createFromResource(this,
                        R.array.qa_options_order,
                        android.R.layout.simple_spinner_item);
                qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                answer.setAdapter(qAdapter);
                respuestas = new Integer[] {1,2,3};
            }
	        
	        ((Spinner) findViewById(R.id.kind_of_word)).setSelection(Arrays.asList(clase_preguntas).indexOf(info_ejercicio.getInt("clase_palabra")));
            ((Spinner) findViewById(R.id.exercise_type)).setSelection(info_ejercicio.getInt("tipo"));
	        ((Spinner) findViewById(R.id.num_options)).setSelection(Arrays.asList(opciones).indexOf(info_ejercicio.getInt("num_opciones")));
	        ((Spinner) findViewById(R.id.question)).setSelection(info_ejercicio.getInt("pregunta"));
	        ((Spinner) findViewById(R.id.answer)).setSelection(Arrays.asList(respuestas).indexOf(info_ejercicio.getInt("respuesta")));
	        ((Spinner) findViewById(R.id.pronunce)).setSelection(info_ejercicio.getInt("pronuncia"));
	        ((TextView) findViewById(R.id.questions)).setText("" + info_ejercicio.getInt("num_preguntas"));
	        ((TextView) findViewById(R.id.new_questions)).setText("" + info_ejercicio.getInt("num_nuevas"));
	        
        } else {

            // New record: fields stay unset until Save fills them.
            info_ejercicio = new Persistent("ejercicio");
            // Stores as "orden" the value Persistent.getIntValue returns for max(orden) over the
            // ejercicio table.
            info_ejercicio.setInt("orden", Persistent.getIntValue("max(orden)", "ejercicio", "1", this));

            final Spinner kind_of_words = (Spinner) findViewById(R.id.kind_of_word);
            kind_of_words.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only for new records, since the spinner is disabled when editing: choosing
                    // word kind 3 loads the sentence exercise types and any other choice loads the
                    // standard list.
                    if (((Spinner) findViewById(R.id.kind_of_word)).getSelectedItemPosition() == 3) {
                        final Spinner exercise_types = (Spinner) findViewById(R.id.exercise_type);
                        ArrayAdapter<CharSequence> tAdapter = ArrayAdapter.createFromResource(context,
                                R.array.exercise_options_sentence,
                                android.R.layout.simple_spinner_item);
                        tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        exercise_types.setAdapter(tAdapter);
                    } else {
                        final Spinner exercise_types = (Spinner) findViewById(R.id.exercise_type);
                        ArrayAdapter<CharSequence> tAdapter = ArrayAdapter.createFromResource(context,
                                R.array.exercise_options,
                                android.R.layout.simple_spinner_item);
                        tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        exercise_types.setAdapter(tAdapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    ;
                }
            });
        }
	        
		
	}
	
	/**
	 * Assigned first in onCreate and read by the kind-of-word listener.
	 */
	protected ConfigExerciseActivity context;
	
	

}
