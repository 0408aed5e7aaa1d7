/*
 * Runs a multiple-choice exercise. The current question's answer goes on a random button, and the
 * other buttons get answers drawn from other questions. A wrong tap turns that button red and is
 * recorded. A right tap turns it green and, 500 ms later, calls showStatistics(true). The state of
 * the question on screen is saved in onSaveInstanceState and read back in restart, so after a
 * restore showQuestion redraws the same options and red marks instead of picking new ones.
 */
package com.velrotro.japanesephrasebook;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.ProgressView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChooseOptions extends ExercisesCommon implements View.OnClickListener {
	/**
	 * Starts true and becomes true again on a correct tap. While it is true, taps are ignored and
	 * the next showQuestion picks a new question.
	 */
	private boolean newQuestion = true;
	private int position = -1;
	private int num_questions = 4;
	private int[] buttons = new int[]{R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6, R.id.option7, R.id.option8};
	/**
	 * For each button, the index in questions of the answer shown, or -1 for an empty button.
	 * buttonsFailed holds 1 for each button already tapped wrongly.
	 */
	private int[] buttonsQuestions = new int[8];
	private int[] buttonsFailed = new int[8];
	/**
	 * Set by any wrong tap on the question on screen; a later right tap then does not count as a
	 * hit.
	 */
	private boolean current_failed = false;

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		if(tipo==10){
			ejercicio = getIntent().getExtras().getInt("ejercicio");
			Persistent info_ejercicio = new Persistent("ejercicio", ejercicio);
			// The exercise's option count sets both how many buttons are used and which layout is
			// loaded. The values 2, 4 and 6 each have their own layout; any other value gets the
			// eight-button one.
			num_questions = info_ejercicio.getInt("num_opciones");

			if(info_ejercicio.getInt("num_opciones")==2){
				setContentView(R.layout.chooseoptions2);
			} else if (info_ejercicio.getInt("num_opciones")==4) {
				setContentView(R.layout.chooseoptions);
			} else if (info_ejercicio.getInt("num_opciones")==6) {
				setContentView(R.layout.chooseoptions6);
			} else {
				setContentView(R.layout.chooseoptions8);
			}
		}
		else {
			setContentView(R.layout.chooseoptions);
		}
		
		progress = (ProgressView) findViewById(R.id.progress);
		showStatistics(true);
    }

	//restauramos el estado guardado en onSaveInstanceState
	@Override
	public void restart(Bundle savedInstanceState){
		super.restart(savedInstanceState);
		
		newQuestion = savedInstanceState.getBoolean("newQuestion");
		position = savedInstanceState.getInt("position");
		
		num_questions = savedInstanceState.getInt("num_questions");
		buttonsQuestions = savedInstanceState.getIntArray("buttonsQuestions");
		buttonsFailed = savedInstanceState.getIntArray("buttonsFailed");
		current_failed = savedInstanceState.getBoolean("current_failed");
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("newQuestion", newQuestion);
		savedInstanceState.putInt("position", position);
		savedInstanceState.putInt("num_questions", num_questions);
		savedInstanceState.putIntArray("buttonsQuestions", buttonsQuestions);
		savedInstanceState.putIntArray("buttonsFailed", buttonsFailed);
		savedInstanceState.putBoolean("current_failed", current_failed);
	}
	
	@Override
	protected void showQuestion() {
		if(newQuestion) {
			current_failed = false;
			current = selectQuestion();
         
			if(pronunciacion==1)
				playSound(questions.get(current).get("pronunciacion"));
          
          	// Each new question lowers every positive "next" counter by one, stopping at 0.
          	for(int i=0; i<questions.size(); i++){
            	if(questions.get(i).getInt("next")>0)
                	questions.get(i).setInt("next", questions.get(i).getInt("next")-1);
            }
		}
		
		if(pregunta.compareTo("")==0){
			((TextView)findViewById(R.id.question)).setText("");
		} else {			
			((TextView)findViewById(R.id.question)).setText(questions.get(current).get(pregunta));
		}
		
		ArrayList<Integer> selectedButtons = new ArrayList<Integer>();
		selectedButtons.add(current);

		//calculamos el tamaño de fuente según la longitud de las respuestas
		int width = getResources().getDisplayMetrics().widthPixels; 
		int height = getResources().getDisplayMetrics().heightPixels; 
		if(width>height)
			width=height;
		// Text size in pixels is the shorter screen side divided by a factor that grows with
		// respuestas_length. For a 720 px side and respuestas_length 5, it is 720/12 = 60.
		if(respuestas_length<3){
			width = width/8;					
		} else if(respuestas_length<4){
			width = width/10;					
		} else if(respuestas_length<8){
			width = width/12;					
		} else if(respuestas_length<12){
			width = width/15;					
		} else if(respuestas_length<21){
			width = width/16;					
		} else{
			width = width/18;
		} 
		
		if(newQuestion){
			position = (int)(Math.random()*num_questions);
		}
		    
		for(int i=0; i<num_questions; i++){
			((Button)findViewById(buttons[i])).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_base));
			if(newQuestion){
				if(position==i){
					((Button)findViewById(buttons[i])).setText(questions.get(current).get(respuesta));
					buttonsQuestions[i] = current;
				} else {
					// Each pick is added to selectedButtons, so no two buttons show the same
					// answer text.
					int option = selectRandom(selectedButtons);
					selectedButtons.add(option);
					buttonsQuestions[i] = option;

					if(option==-1) {
						((Button)findViewById(buttons[i])).setText("");
					} else {
						((Button)findViewById(buttons[i])).setText(questions.get(option).get(respuesta));
					}
				}
			} else {
				int option = buttonsQuestions[i];

				if(option==-1) {
					((Button)findViewById(buttons[i])).setText("");
				} else {
					((Button)findViewById(buttons[i])).setText(questions.get(option).get(respuesta));
				}

				if(buttonsFailed[i]==1){
					((Button)findViewById(buttons[i])).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_wrong));
				}
			}
			((Button)findViewById(buttons[i])).setOnClickListener(this);
			((Button)findViewById(buttons[i])).setTextSize(TypedValue.COMPLEX_UNIT_PX, width);
		}
		
		// Later calls, such as after a restore, redraw this question rather than pick a new one.
		newQuestion = false;
	}
	
	private int selectRandom(ArrayList<Integer> excluded){
		//elegimos un elemento aleatorio que no este ya en el array de elementos excluidos
		ArrayList<Integer> accepted = new ArrayList<Integer>();
		
		for(Persistent question : questions){
			boolean exist = false; 
			for(int ex : excluded){
				// A candidate is dropped when its answer text matches an excluded one. When a
				// question field is in use, it is also dropped when its question text matches.
				if(question.get(respuesta).equals(questions.get(ex).get(respuesta)) || (pregunta.compareTo("")!=0 && question.get(pregunta).equals(questions.get(ex).get(pregunta)))){
					exist = true;
					break;
				}
			}

			if(!exist){
				accepted.add(questions.indexOf(question));
			}
		}
		
		// Happens when there are fewer distinct answers than buttons. For example, three distinct
		// answers for four buttons leave one button empty.
		if(accepted.size()<1)
			return -1;
		
		return accepted.get((int)(Math.random()*accepted.size()));
	}

	@Override
	public void onClick(View v) {
		// Answered: the options wait for the next question
		if(newQuestion)
			return;
		if(v.getId()!=buttons[position]){
			// contestacion incorrecta
			int i;
			for(i=0; i<num_questions; i++){
				if(v.getId()==buttons[i])
					break;
			}
			buttonsFailed[i] = 1;
			current_failed = true;
			
			next = current; 
			((Button)v).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_wrong));

			fallo();
			
			showStatistics(false);
		} else {
			newQuestion = true;
			buttonsFailed = new int[8];
			// With pronunciacion 2 the sound plays on a correct answer; with 1, showQuestion plays
			// it when the question appears.
			if(pronunciacion==2)
				playSound(questions.get(current).get("pronunciacion"));
	
			// contestacion correcta 
			((Button)v).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_right)); 

			// A question counts as a hit only when it was answered correctly on the first try.
			if(!current_failed){
  				next = -1;
				acierto();
			}
  

 
			// mostramos la siguiente pregunta tras 500 ms
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// TimerTask runs on the timer's background thread. Cancelling inside this
						// single task ends that thread, and the UI update is posted to the main
						// thread.
						timer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
								showStatistics(true);
							}
						});
					}
				}, 500);
	
		}
	}
}
