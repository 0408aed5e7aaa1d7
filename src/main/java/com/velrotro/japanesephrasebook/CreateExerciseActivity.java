/*
 * Sets up a practice run on the list named by the "lista" extra. Spinners choose the exercise
 * type, question column, answer column and pronunciation. Practice starts ChooseOptions, Write or
 * WriteResponse and passes the choices as extras. onStart and onStop bracket the activity for
 * EasyTracker analytics.
 */
package com.velrotro.japanesephrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;

public class CreateExerciseActivity extends DefaultActivity{

	private String lista;
	/**
	 * Question and answer positions are sent as these column names, e.g. position 2 sends
	 * "hiragana".
	 */
	private String[] optionsArray = {"ingles", "romaji", "hiragana", "kanji"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_exercise);
		
		Bundle extras = getIntent().getExtras();
		lista = extras.getString("lista");
		
			
        final Spinner exercise_types = (Spinner) findViewById(R.id.exercise_type);
        ArrayAdapter<CharSequence> exercise_typesAdapter = ArrayAdapter.createFromResource(this, 
                R.array.exercise_options, android.R.layout.simple_spinner_item);
        exercise_typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        exercise_types.setAdapter(exercise_typesAdapter);

        final Spinner question = (Spinner) findViewById(R.id.question);
        ArrayAdapter<CharSequence> questionsAdapter = ArrayAdapter.createFromResource(this, 
        									R.array.qa_options, android.R.layout.simple_spinner_item);
        questionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        question.setAdapter(questionsAdapter);
        // Defaults to position 1 as the question and position 0 as the answer, which send "romaji"
        // and "ingles".
        question.setSelection(1);
        
        final Spinner answer = (Spinner) findViewById(R.id.answer);
        // Question and answer share one adapter, so both offer the same choices.
        answer.setAdapter(questionsAdapter);
        answer.setSelection(0);
        
        final Spinner pronunce = (Spinner) findViewById(R.id.pronunce);
        ArrayAdapter<CharSequence> pronunceAdapter = ArrayAdapter.createFromResource(this, 
                R.array.pronunce_options, android.R.layout.simple_spinner_item);
        pronunceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pronunce.setAdapter(pronunceAdapter);
        pronunce.setSelection(1);
        

        Button practice = (Button) findViewById(R.id.practice);
        practice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every exercise type other than 1 practises with ChooseOptions.
                Intent exercise = new Intent(getApplicationContext(), ChooseOptions.class);
                
                if (((Spinner) findViewById(R.id.exercise_type)).getSelectedItemPosition() == 1) {
                	// For type 1, answer positions above 1 ("hiragana" or "kanji") go to Write and
                	// positions 0–1 go to WriteResponse.
                	if (((Spinner) findViewById(R.id.answer)).getSelectedItemPosition() > 1)
                		exercise = new Intent(getApplicationContext(), Write.class);
                	else 
                		exercise = new Intent(getApplicationContext(), WriteResponse.class);
                }
                exercise.putExtra("lista", lista);
                exercise.putExtra("pregunta",optionsArray[((Spinner) findViewById(R.id.question)).getSelectedItemPosition()]);
                exercise.putExtra("respuesta",optionsArray[((Spinner) findViewById(R.id.answer)).getSelectedItemPosition()]);
                // Pronunciation is passed as the raw spinner position, not as a name.
                exercise.putExtra("pronunciacion",((Spinner) findViewById(R.id.pronunce)).getSelectedItemPosition());
                startActivity(exercise);
            }
        });
        
	}

    @Override
    public void onStart() {
        super.onStart();
        // activityStart here and activityStop in onStop form a pair and must stay together.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
}
