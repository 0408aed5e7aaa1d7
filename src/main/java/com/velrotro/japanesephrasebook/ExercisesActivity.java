package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

/**
 * Lists the exercises ordered by orden and highlights the current one; tapping an exercise opens
 * its questions.
 */
public class ExercisesActivity extends Activity 
	implements View.OnClickListener
{

	public Integer ejercicio_actual;
	View selectedView, newSelectedView;
	public LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercises);
		
		// obtained the current exercise from the configuration but if is null takes from the database the first one ordered by orden 
		ejercicio_actual=ConfigData.getInt("ejercicio_actual",this);
		// A stored value of 0 is treated the same as a missing one.
		if (ejercicio_actual==null || ejercicio_actual==0) 
		{ 
			ejercicio_actual=Persistent.getIntValue("id","ejercicio","1 order by orden",this);
			// puts as ejercicio_actual the first exercise ordered by orden and save the configuration with this value 
			ConfigData.setInt("ejercicio_actual",ejercicio_actual);			
		}
		
		// set listeners for the buttons
		((Button)findViewById(R.id.phrasebook)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		((Button)findViewById(R.id.learn)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
                Intent intent = new Intent(getApplicationContext(),ExerciseQuestionsActivity.class);
                intent.putExtra("ejercicio", ejercicio_actual);
				startActivity(intent);							
			}
		});		

		
	}

	// en onResume mostrar o no el selector de ejercicios
	@Override
	public void onResume()
	{
		super.onResume();
		// show the selector of exercises
		Integer asistente_presentado=ConfigData.getInt("asistente_presentado", this);
		// The selector is shown only after the welcome has been displayed on an earlier resume.
		if (asistente_presentado!=null && asistente_presentado==1)
		{
			showExercises();			
		}
		else
		{
			presentationDialog();
			// The flag is set once the welcome is shown, so the welcome appears on a single resume
			// only.
			ConfigData.setInt("asistente_presentado", 1);
		}
	}
	
	public void presentationDialog()
	{
		// The img tag is resolved by ImageGetter, which returns a drawable only for
		// "asistente.png".
		Spanned dialog=Html.fromHtml(getString(R.string.assistant_welcome)+"<p><strong><big>"+
		getString(R.string.assistant_presentation)+"</big></strong></p><p>"+getString(R.string.assistant_I_give_data)+" "+
		getString(R.string.assistant_I_will_appear)+"</p> <img src='asistente.png' /><p>"+getString(R.string.assistant_exercise_or_phrasebook)+"</p>"
				, new ImageGetter(), null);
		((TextView) findViewById(R.id.dialog)).setText(dialog);		
	}

	
	public void showExercises()
	{
		((ViewGroup)findViewById(R.id.speechBubble)).removeAllViews();
		// get all the exercises
		List<Persistent> ejercicios=(new Persistent("ejercicio")).getOrdered("orden");
		((ViewGroup)findViewById(R.id.speechBubble)).removeAllViews();
		// create margins dynamically
		marginParams.setMargins(dp2px(6.0f),dp2px(6.0f),dp2px(6.0f),dp2px(6.0f));
		// get the current exercise from the configuration
		Integer ejercicio_actual=ConfigData.getInt("ejercicio_actual", this);
		// iterate through the exercises
		for (Persistent ejercicio:ejercicios)
		{
			// create the linearlayout to be the border of the selectable elements
			LinearLayout group=new LinearLayout(this);
			// set the margins
			group.setLayoutParams(marginParams);
			group.setOrientation(LinearLayout.VERTICAL);
			// set the exercise as tag
			group.setTag(ejercicio);
			// check if is the current exercise and set the selected_border if is the current or the border if not
			if ((ejercicio_actual!=null && ejercicio_actual.equals(ejercicio.getInt("id"))) || 
					(ejercicio_actual==null && ejercicio.getInt("orden")==1))
			{
				group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_border));				
				selectedView=group;
				// if is the first exercise there is no current exercise
				if (ejercicio_actual==null) ConfigData.set("ejercicio_actual", ejercicio.get("id"));
			}
			else
			{
				group.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
			}
			// add the border to the speech bubble
			((ViewGroup)findViewById(R.id.speechBubble)).addView(group);
            // create the text for the exercise
            TextView texto=new TextView(this);
            // get the name of the exercise
            if (ejercicio.get("nombre").length()>0)
            {
                texto.setText(ejercicio.get("nombre"));
            }
            else
            {
            	// if the exercise has not name shows the translation
            	texto.setText(ejercicio.get("trad_"+getResources().getString(R.string.language)));
            }
            texto.setTextSize(23);
            texto.setLayoutParams(marginParams);
            group.addView(texto);
            
			group.setOnClickListener(this);						
		}
		// the element to create new exercises
		LinearLayout group=new LinearLayout(this);
		// set the margins
		group.setLayoutParams(marginParams);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
		// set 0 as tag for new exercise
		group.setTag(0);
		((ViewGroup)findViewById(R.id.speechBubble)).addView(group);
        // create the text for the new exercise element
        TextView texto=new TextView(this);
    	texto.setText(R.string.create_new_exercise);
        texto.setTextSize(23);
        texto.setLayoutParams(marginParams);
        group.addView(texto);
		group.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),ConfigExerciseActivity.class);
                intent.putExtra("ejercicio", 0);
                startActivity(intent);				
			}
		});
            
	}
	
	/**
	 * Handles only exercise groups, whose tag is a Persistent row.
	 */
	@Override
	public void onClick(View v)
	{
	    	// save the exercise element as selected view
	     	newSelectedView=v;
	        // get the exercise element as tag
	        Persistent ejercicio=(Persistent)v.getTag();
	        // save the current exercise
	        ejercicio_actual=ejercicio.getInt("id");
	     	// The choice is stored so that the next showExercises highlights this exercise.
	     	ConfigData.set("ejercicio_actual", ejercicio.get("id"));
	     	// call the activity for the questions
            Intent intent = new Intent(getApplicationContext(),ExerciseQuestionsActivity.class);
                intent.putExtra("ejercicio", ejercicio.getInt("id"));
            startActivity(intent);
	}
	
	/**
	 * Converts dp to pixels and truncates the result, e.g. 6 dp at density 2.0 gives 12 px.
	 */
	public int dp2px(float yourdpmeasure) {
	     return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yourdpmeasure, getResources().getDisplayMetrics());
	}
	

	private class ImageGetter implements Html.ImageGetter 
	{
		@Override
		public Drawable getDrawable(String source) 
		{
			Drawable drawable = null;
			if (source.equals("asistente.png"))
			{	
				drawable=getResources().getDrawable(R.drawable.asistente2_icon);			
				// Bounds are set from the intrinsic size; without them the image would take up no
				// space in the text.
				drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	}
	
}
