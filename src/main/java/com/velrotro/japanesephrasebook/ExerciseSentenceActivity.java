/*
 * Runs a sentence-building drill. When a new question is due, showQuestion picks it, loads its
 * component terms and lays out shuffled word buttons; these are the components plus six particles.
 * Tapping a word adds a copy to the sentence row, and tapping a copy removes it. The check button
 * compares the sentence row with the components, in order, and records the result through the
 * inherited current, next, fallo and acierto. A miss keeps the same question and shows the right
 * sentence; a hit sets newQuestion.
 */
package com.velrotro.japanesephrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.ProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExerciseSentenceActivity extends ExercisesCommon  
{
	
	private List<Persistent> componentes;
	/**
	 * While true, showQuestion selects a new question and clears current_failed.
	 */
	private boolean newQuestion=true;
	/**
	 * Set by a wrong check and cleared only when a new question is selected, so a later correct
	 * answer to the same question does not call acierto.
	 */
	private boolean current_failed=false;   
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_sentence);
		progress=(ProgressView)findViewById(R.id.progress);	        
		showStatistics(true);
		Button buttonCorrect=(Button)findViewById(R.id.corrige_frase);

		buttonCorrect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				boolean correcto=true;
				ViewGroup palabras=(ViewGroup)findViewById(R.id.botones_frase);
				// A sentence with a different word count fails at once. Equal counts are compared
				// position by position, stopping at the first mismatch.
				if (palabras.getChildCount()==componentes.size())
				{
					int i=0;
					for (Persistent comp:componentes)
					{					
						// Each component's "componente" value is the id of a termino row whose
						// respuesta column holds the expected word.
						Persistent p=new Persistent("termino",comp.getInt("componente"));
						if (!((Button)(palabras.getChildAt(i))).getText().equals(p.get(respuesta)))
						{
							correcto=false;
							break;							
						}						
						i++;
					}
					
				}
				else
				{
					correcto=false;					
				}
				if (!correcto)
				{
					current_failed=true;
					// A miss assigns current to next, while an unfailed success sets next to -1.
					next=current;
					fallo();
					showStatistics(false);
					
					// Builds the correct sentence with a trailing space, e.g. components "a" and
					// "b" give "a b ".
					String frase_respuesta="";
					for (Persistent comp:componentes)
					{					
						Persistent p=new Persistent("termino",comp.getInt("componente"));
						frase_respuesta+=p.get(respuesta)+" ";
						
					}
					((TextView)findViewById(R.id.respuesta)).setText(frase_respuesta);
					((TextView)findViewById(R.id.respuesta)).setBackgroundResource(R.drawable.button_right);
					((ImageView)findViewById(R.id.resultado)).setImageResource(R.drawable.rechazado);
					// TimerTask runs off the UI thread, so clearing the icon after 1000 ms goes
					// through runOnUiThread. Cancelling inside run stops the one-shot timer's
					// thread.
					final Timer timer = new Timer();					
					timer.schedule(new TimerTask()
					{
						@Override
						public void run() 
						{
							timer.cancel();
							runOnUiThread(new Runnable() 
							 {
								@Override
								public void run()  
								{
									((ImageView)findViewById(R.id.resultado)).setImageResource(0);
								}		 
							  });
						}
					}			 
					,1000);

				}
				else
				{
					((ImageView)findViewById(R.id.resultado)).setImageResource(R.drawable.aceptado);
					((TextView)findViewById(R.id.respuesta)).setText("");
					((TextView)findViewById(R.id.respuesta)).setBackgroundResource(0);
					
					newQuestion=true;
					// Mode 2 plays the pronunciation after a correct answer, and mode 1 plays it
					// when the question appears.
					if (pronunciacion==2) playSound(questions.get(current).get("pronunciacion"));
					if (!current_failed) {
						next=-1;
						acierto();
					}
					final Timer timer = new Timer();					
					timer.schedule(new TimerTask()
					{
						@Override
						public void run() 
						{
							timer.cancel();
							runOnUiThread(new Runnable() 
							 {
								@Override
								public void run()  
								{
									((ImageView)findViewById(R.id.resultado)).setImageResource(0);
									// Statistics reappear only after the 1000 ms icon delay.
									showStatistics(true);
								}		 
							  });
						}
					}			 
					,1000);
				}
			}
		});
		
	}
	
	

	@Override
	protected void showQuestion()
	{		
		if (newQuestion) 
		{
			current_failed=false;
			current=selectQuestion();
			if (pronunciacion==1) playSound(questions.get(current).get("pronunciacion")); 
			// update number of questions until the question could be repeated
			for (int i=0;i<questions.size();i++) {
				// Each new question lowers every positive "next" counter by one, e.g. 3 becomes 2,
				// while 0 stays 0.
				if (questions.get(i).getInt("next")>0) questions.get(i).setInt("next",questions.get(i).getInt("next")-1);
			}
		}			 

		if (pregunta.compareTo("")==0) 
		{
			((TextView) findViewById(R.id.question)).setText("");
		}
		else
		{
			((TextView) findViewById(R.id.question)).setText(questions.get(current).get(pregunta));
		}
		ArrayList<String> words=new ArrayList<String>();
		// The particle distractors match the answer column, in romaji or in kana.
		if (respuesta.equals("romaji"))
		{
			words.add("wa");
			words.add("ga");
			words.add("ni");
			words.add("de");
			words.add("he");
			words.add("wo");
		}
		else
		{
			words.add("は");
			words.add("が");
			words.add("に");
			words.add("で");
			words.add("へ");
			words.add("を");
		}
		
		Persistent componente=new Persistent("componente");
		componentes=componente.getBy("termino", questions.get(current).get("id"));
		for (Persistent comp:componentes)
		{
			Persistent p=new Persistent("termino",comp.getInt("componente"));
			// Duplicates are skipped, so a word appears once even if a component repeats it. Since
			// taps copy, it can still be used more than once.
			if (!words.contains(p.get(respuesta))) words.add(p.get(respuesta));
		}
		
		

		Collections.shuffle(words);
		
		((ViewGroup)findViewById(R.id.botones_frase)).removeAllViews();
		((ViewGroup)findViewById(R.id.botones)).removeAllViews();

		for (String word:words)
		{		
			Button btn=(Button)getLayoutInflater().inflate(R.layout.button_template, null);
			btn.setText(word);
			
			((ViewGroup)findViewById(R.id.botones)).addView(btn);

			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The source button stays in place, and only this new copy joins the sentence
					// row.
					Button btn=(Button)getLayoutInflater().inflate(R.layout.button_template, null);
					btn.setText(((Button)v).getText());					
					
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{			
							((ViewGroup)v.getParent()).removeView(v);	
						}
					});
					((ViewGroup)findViewById(R.id.botones_frase)).addView(btn);
				}
			});
			
		}
		
		}
}
