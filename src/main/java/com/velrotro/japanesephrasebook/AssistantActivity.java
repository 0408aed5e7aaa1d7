/*
 * Drives an assistant screen that fills a speech-bubble area and a button row from code, choosing
 * between a first-run presentation, a review prompt and a lesson-progress screen from stored
 * settings and counts over the palabra_practicada table. Each dialog method clears both containers
 * and refills them through the textoDestacado/textoParrafo and addButton helpers. Exercises are
 * started for a result with LEARNING_EXERCISE or REVIEW_EXERCISE, and onActivityResult uses that
 * code to choose the next dialog. The current lesson is shared between methods through the
 * leccion_actual setting rather than a field, so a change made in one dialog is seen by the next.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.helpers.Fecha;
import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AssistantActivity extends Activity {
	/**
	 * botones holds the action buttons and dialogo the bubble content. dialogo is the same view
	 * that the dialog methods clear through findViewById(R.id.speechBubble).
	 */
	private ViewGroup botones, dialogo;
	/**
	 * Request codes 1 and 2. onActivityResult compares against them to tell a learning run from a
	 * review run.
	 */
	private int LEARNING_EXERCISE = 1;
	private int REVIEW_EXERCISE = 2;
	/**
	 * Set by the review-selection loops to the first lesson with enough due words, or left null.
	 * repasoDialog reads it without a null check, so it must be set before that method runs.
	 */
	public Persistent leccionRepaso = null;
	/**
	 * Number of words offered in the review, taken from the chosen lesson's due count and capped
	 * at 20.
	 */
	public int cantidadRepaso;
	/**
	 * The lesson box currently drawn with the selected border in lessonsDialog.
	 */
	View selectedView;
	/**
	 * One shared object: every view given it holds this same instance, so each dialog's setMargins
	 * call also changes the spacing of views that already use it.
	 */
	public LinearLayout.LayoutParams marginParams =  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	/**
	 * The lesson box last tapped, kept so the restart confirmation in restartLesson knows which
	 * box and lesson to reset.
	 */
	View newSelectedView;
	
	/**
	 * Paired with onStop so the analytics tracker counts the time this screen is visible.
	 */
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
     }
	
	@Override
    public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The database is set up before any query runs. The presentation is shown until
	 * asistente_presentado is stored as 1; after that a pending review takes priority over the
	 * level screen.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        Persistent.initDatabase(this);
        setContentView(R.layout.activity_assistant);
        
        botones = (ViewGroup) findViewById(R.id.buttons);
        dialogo = (ViewGroup) findViewById(R.id.speechBubble);
        
        // Debug-only pass: it logs word, review date and level for every row with nivel above 0
        // and changes no state.
        List<Persistent> repasos2 = Persistent.cargaStatic("palabra_practicada", "select * from palabra_practicada where nivel>0");
        
        for (Persistent repaso: repasos2) {
        	Log.d("database", "id: " + repaso.get("palabra") + " fecha: " + repaso.get("fecha_repaso") + " nivel: " + repaso.get("nivel"));
        }

        Integer asistente_presentado = ConfigData.getInt("asistente_presentado", this);
        
        if(asistente_presentado!=null && asistente_presentado==1) {
        	// Counts due words (nivel above 0 and review date not after today) per lesson. The
        	// first row in result order with at least 10 is chosen. Example: counts 7, 14, 30 skip
        	// the first row and pick 14; a count of 25 would be capped to 20.
        	List<Persistent> repasos = Persistent.cargaStatic("palabra_practicada", "select count(*) as cantidad, leccion from palabra_practicada where nivel>0 and fecha_repaso<=\"" + Fecha.getSqlDate() + "\" group by leccion");
        	for (Persistent repaso: repasos) {
        		if(repaso.getInt("cantidad")<10) {
        			continue;
        		}
        		
        		leccionRepaso = new Persistent("leccion", repaso.getInt("leccion"));
        		cantidadRepaso = repaso.getInt("cantidad");
        		
        		if(cantidadRepaso>20)
        			cantidadRepaso = 20;
        		
        		break;
        	}
        	// A lesson was found only if some group reached 10 due words; otherwise the level
        	// screen is shown.
        	if(leccionRepaso!=null)
        		repasoDialog();
        	else
        		levelDialog();
        } else {
        	presentationDialog();
        }        
    }
	
	/**
	 * Only RESULT_OK changes the screen; a cancelled or otherwise ended exercise leaves the
	 * current dialog as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After learning, the review check is run again, because newly learnt words may now make a
		// lesson reach the 10-word threshold.
		if (requestCode == LEARNING_EXERCISE) {
			if (resultCode == Activity.RESULT_OK) {
				// Reset first so a lesson chosen earlier does not survive when no group qualifies
				// this time.
				leccionRepaso = null;
				List<Persistent> repasos = Persistent.cargaStatic("palabra_practicada", "select count(*) as cantidad, leccion from palabra_practicada where nivel>0 and fecha_repaso<=\"" + Fecha.getSqlDate() + "\" group by leccion");
				for (Persistent repaso: repasos) {
	        		if(repaso.getInt("cantidad")<10) {
	        			continue;
	        		}	        		
	        		leccionRepaso = new Persistent("leccion", repaso.getInt("leccion"));
	        		
	        		cantidadRepaso = repaso.getInt("cantidad");
	        		
	        		if(cantidadRepaso>20)
	        			cantidadRepaso = 20;
	        		
	        		break;
	        	}
				
	        	if(leccionRepaso!=null)
	        		repasoDialog();
	        	else
	        		levelDialog();
			}
		}
		// A finished review goes straight to the level screen without checking whether another
		// lesson is due.
		if (requestCode == REVIEW_EXERCISE) {
			if (resultCode == Activity.RESULT_OK) {				
				levelDialog();
			}
		}
	}
	
	/**
	 * Shows the review offer for leccionRepaso. Callers reach it only after a selection loop left
	 * that field non-null.
	 */
	public void repasoDialog() {
		((ViewGroup)findViewById(R.id.speechBubble)).removeAllViews();

		marginParams.setMargins(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
		// Counts due words across all lessons, so this total can exceed cantidadRepaso, which
		// covers one lesson and is capped at 20.
		int palabrasPendientes = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and fecha_repaso<=\"" + Fecha.getSqlDate() + "\"", this);
		textoDestacado(Fecha.getSqlDate());
		textoDestacado(R.string.assistant_review);
		textoParrafo(R.string.assistant_have_learnt_many_words);
		textoDestacado(getResources().getString(R.string.assistant_pending_words, palabrasPendientes));
		textoParrafo(R.string.assistant_are_available_to_review_today);
		textoDestacado(getResources().getString(R.string.assistant_review_words_now, cantidadRepaso));
		textoParrafo(R.string.assistant_review_of_lesson);
		// Lesson titles are string resources named "leccion" plus the id, so lesson 3 needs a
		// resource leccion3. Every lesson id needs such an entry.
		textoDestacado(getResources().getString(getResources().getIdentifier("leccion"+leccionRepaso.get("id"), "string", getPackageName())));
		
		botones.removeAllViews();

		// Review words always open Write for lessons with tipo 2 and ChooseOptions otherwise. The
		// extra tipo 2 marks the run as a review; learnButton sends 1.
		addButton(R.string.assistant_review_button, new OnClickListener() {

			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(getApplicationContext(), ChooseOptions.class);
		    	
		    	if(leccionRepaso.getInt("tipo") == 2) {
		    		intent = new Intent(getApplicationContext(), Write.class);
		    	}
		    	
		    	// Maps the lesson's pregunta/respuesta codes to mode names: 1 ingles, 2 romaji, 3
		    	// hiragana, 4 kanji; index 0 is empty. A pregunta of 2 sends "romaji".
		    	String arr[]={"","ingles", "romaji", "hiragana", "kanji"};
		    	
				intent.putExtra("leccion", leccionRepaso.getInt("id"));
				intent.putExtra("tipo", 2);			
				// Only lesson 1 honours the question preference. hiragana or kanji is sent as is,
				// hidden becomes an empty question, and any other value, including the empty
				// default when unset, falls back to the lesson's own code.
				if(leccionRepaso.getInt("id") == 1) {
					// mostrar unicamente japones
					String pref_text = PreferenceManager.getDefaultSharedPreferences(v.getContext()).getString("pref_exercise_options_question", "");
					if(pref_text.compareTo("hiragana")==0 || pref_text.compareTo("kanji")==0) {
						intent.putExtra("pregunta", pref_text);			
					} else if(pref_text.compareTo("hidden")==0) {
						// mostrar unicamente sonido
						intent.putExtra("pregunta", "");	
					} else {
						intent.putExtra("pregunta", arr[leccionRepaso.getInt("pregunta")]);
					}			
				} else {
					intent.putExtra("pregunta", arr[leccionRepaso.getInt("pregunta")]);
				}
				intent.putExtra("respuesta", arr[leccionRepaso.getInt("respuesta")]);
				
				intent.putExtra("pronunciacion", leccionRepaso.getInt("pronunciacion"));
							
				// The review result comes back to onActivityResult as REVIEW_EXERCISE.
				startActivityForResult(intent, REVIEW_EXERCISE);
				
			}
		});
		
		addButton(R.string.assistant_go_learn, new OnClickListener() {

			@Override
			public void onClick(View v) {
				levelDialog();
			}
		});
		
		// Every dialog ends its button row with this button, so it is always the last one.
		addPhrasebookButton();
	}
	
	/**
	 * Builds one tappable box per lesson, in orden order, each tagged with its lesson row. The
	 * click handlers read that tag instead of the loop variable.
	 */
	public void lessonsDialog() {
		((ViewGroup)findViewById(R.id.speechBubble)).removeAllViews();
		
		List<Persistent> lecciones = new Persistent("leccion").getOrdered("orden");
		marginParams.setMargins(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
		
		Integer leccion_actual = ConfigData.getInt("leccion_actual", this);
		
		for (Persistent leccion: lecciones) {
			LinearLayout group = new LinearLayout(this);			
			group.setLayoutParams(marginParams);
			group.setOrientation(LinearLayout.VERTICAL);
			group.setTag(leccion);
			
			// Integer.equals keeps this null-safe. With no stored lesson, the lesson with orden 1
			// is highlighted instead.
			if(leccion.getInt("id").equals(leccion_actual) || (leccion_actual == null && leccion.getInt("orden") == 1) ) {
				group.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_border));
				selectedView = group;
			} else {					
				group.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));							
			}
			
			
			((ViewGroup)findViewById(R.id.speechBubble)).addView(group);
			
			TextView texto = new TextView(this);
			// The box's children are added in a fixed order, title at index 0, progress bar at 1
			// and count text at 2; restartLesson finds the bar and text by those indexes.
			texto.setText(getResources().getString(getResources().getIdentifier("leccion"+leccion.get("id"), "string", getPackageName())));
			texto.setTextSize(23.0f);
			texto.setLayoutParams(marginParams);
			group.addView(texto);
			
						
			// Total words and words with nivel above 0 for the lesson; they set the bar's maximum
			// and progress and the "x of y" text.
			int palabrasTotales = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccion.get("id"), this);
			
			int palabrasConocidas = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and leccion="+leccion.get("id"), this);
			
			ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(false);
			
			progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
			
			progressBar.setMax(palabrasTotales);
			progressBar.setProgress(palabrasConocidas);
			
			progressBar.setLayoutParams(marginParams);
			
			group.addView(progressBar);
			
			TextView texto2 = new TextView(this);
			
			texto2.setText(getResources().getString(R.string.assistant_x_of_y, palabrasConocidas, palabrasTotales));
			texto2.setTextSize(17.0f);
			texto2.setLayoutParams(marginParams);						
			group.addView(texto2);
			
			
			// Counts are read again at tap time, so progress made since the box was drawn is taken
			// into account.
			group.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					newSelectedView = v;
					Persistent leccion = (Persistent) v.getTag();
					
					int palabrasTotales = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccion.get("id"), AssistantActivity.this);
					
					int palabrasConocidas = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and leccion="+leccion.get("id"), AssistantActivity.this);
					
					// Tapping a finished lesson asks to restart it. Tapping any other lesson only
					// moves the highlight and stores it as the current lesson.
					if (palabrasTotales == palabrasConocidas ) {
						restartLesson();
					} else {
						selectedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_border));
						selectedView = v;
						ConfigData.set("leccion_actual", leccion.get("id"));
					}
				}
			});
			  
		}
		
		botones.removeAllViews();
		
		Button try_exercise = new Button(this);
		try_exercise.setText(R.string.assistant_learn_button);
		try_exercise.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		botones.addView(try_exercise);
		
		// The listener reads the stored lesson when tapped, so a box chosen after this point is
		// still the one learnt.
		learnButton(try_exercise);
		
		addPhrasebookButton();
	}
	
	/**
	 * Confirms a restart of the lesson in newSelectedView. Only the positive button changes data;
	 * the negative one lets the dialog close with nothing changed.
	 */
	public void restartLesson() {
		new AlertDialog.Builder(this)
	    .setTitle(R.string.assistant_restart_lesson)
	    .setMessage(R.string.assistant_sure_learning_again)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	Persistent leccion = (Persistent) newSelectedView.getTag();
				
				// The total is read so the text can show 0 of the full count. The bar and text are
				// found by child indexes 1 and 2 from lessonsDialog.
				int palabrasTotales = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccion.get("id"), AssistantActivity.this);				
				                			
    			((ProgressBar)((ViewGroup)newSelectedView).getChildAt(1)).setProgress(0);
    			((TextView)((ViewGroup)newSelectedView).getChildAt(2)).setText(getResources().getString(R.string.assistant_x_of_y, 0, palabrasTotales));
    			
    			// Setting nivel to 0 for every row of the lesson makes all its words count as
    			// unknown again, which is what the counts above test.
    			ContentValues values = new ContentValues();
	    		values.put("nivel", 0);
	    		
	    		Persistent palabrasPracticadas = new Persistent("palabra_practicada");
	    		
	    		palabrasPracticadas.update(values, "leccion=" + leccion.get("id"));
    			
    			// The highlight then moves to the restarted lesson and it becomes the current one,
    			// as on a normal selection.
    			selectedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
    			newSelectedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_border));
				selectedView = newSelectedView;						
				ConfigData.set("leccion_actual", leccion.get("id"));
	        
	        }
	    })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which) {
	            // do nothing
	        }
	    })
	    .show();
	}
	
	/**
	 * Shows progress on the current lesson. When that lesson is complete it moves leccion_actual
	 * to the next unfinished lesson or reports that all content is done, then builds the matching
	 * buttons.
	 */
	public void levelDialog() {
		boolean contenidosDisponibles = true;
		
		// Changes the shared margins for this screen: no side margins, 5 dp above and 20 dp below.
		marginParams.setMargins(dp2px(0), dp2px(5), dp2px(0), dp2px(20));
		
		((ViewGroup)findViewById(R.id.speechBubble)).removeAllViews();
		
		// With no stored lesson, the lesson whose orden is 1 becomes current before anything is
		// read.
		if (ConfigData.getInt("leccion_actual", this) == null) {
			ConfigData.setInt("leccion_actual", Persistent.getIntValue("id", "leccion", "orden=1", this));
		}
		
		Persistent leccion_actual = new Persistent("leccion", ConfigData.getInt("leccion_actual", this));
		
		int palabrasTotales = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccion_actual.get("id"), this);
		
		int palabrasConocidas = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and leccion="+leccion_actual.get("id"), this);
		
		
		// The stored day is compared with today in this yyyy-MM-dd form. A count saved on an
		// earlier day does not match and is treated as 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		String fecha_ritmo_palabras = ConfigData.get("fecha_ritmo_palabras", this);
		
		Integer ritmo_palabras = ConfigData.getInt("ritmo_palabras", this);
		
		if(ritmo_palabras==null || fecha_ritmo_palabras==null || !fecha_ritmo_palabras.equals(dateFormat.format(new Date())))
			ritmo_palabras=0;
		
		// With no words learnt today the heading is the learn title; otherwise it depends on
		// whether the current lesson is finished.
		if(ritmo_palabras==0) {
			textoDestacado(R.string.assistant_learn_button);	
		} else {
			if(palabrasTotales == palabrasConocidas ) {
				textoDestacado(R.string.assistant_great_job);
			} else {
				textoDestacado(R.string.assistant_well_done);
			}
		}
		
		// After the reset above this is true exactly when ritmo_palabras is above 0, that is, when
		// some words were learnt today.
		if(ritmo_palabras!=null && ritmo_palabras>0 && fecha_ritmo_palabras!=null && fecha_ritmo_palabras.equals(dateFormat.format(new Date()))) {
			textoParrafo(R.string.assistant_number_of_questions_learnt);
			textoDestacado(getResources().getString(R.string.assistant_today_words, ritmo_palabras));
		}
		// Finished lessons show the total only; others show known and total, for example 12 of 40.
		if (palabrasTotales == palabrasConocidas ) {			
			textoParrafo(getResources().getString(R.string.assistant_learned_all_lesson, palabrasTotales));
		} else {
			textoParrafo(getResources().getString(R.string.assistant_total_learned_lesson, palabrasConocidas, palabrasTotales));
		}
		
		textoDestacado(getResources().getString(getResources().getIdentifier("leccion"+leccion_actual.get("id"), "string", getPackageName())));
		
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		
		progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
		
		progressBar.setMax(palabrasTotales);
		progressBar.setProgress(palabrasConocidas);
		
		progressBar.setLayoutParams(marginParams);
		
		((ViewGroup)findViewById(R.id.speechBubble)).addView(progressBar);
		
		// A finished current lesson triggers a search in orden order. The first unfinished lesson
		// after the current one wins at once; otherwise the first unfinished lesson at or before
		// it is kept. Example: current orden 3 with orden 1 and 5 unfinished picks 5; with only 1
		// and 2 unfinished it picks 1.
		if (palabrasTotales == palabrasConocidas ) {
			Persistent leccionDisponible = null;
			List<Persistent> lecciones = Persistent.getRows("leccion", null, "orden", null);
			for (Persistent leccion: lecciones) {
				int palabrasTotalesLeccion = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccion.get("id"), this);
				
				int palabrasConocidasLeccion = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and leccion="+leccion.get("id"), this);
				
				if(palabrasTotalesLeccion>palabrasConocidasLeccion) {
					if(leccion.getInt("orden")>leccion_actual.getInt("orden")) {
						leccionDisponible=leccion;
						break;
					} else if(leccionDisponible==null) {
						leccionDisponible=leccion;
					}
				}
			}
			
			if(leccionDisponible!=null) {
				textoParrafo(R.string.assistant_continue_learning_lesson);
				textoDestacado(getResources().getString(getResources().getIdentifier("leccion"+leccionDisponible.get("id"), "string", getPackageName())));
				
				// The counts are reused for the new lesson so the days estimate below refers to it
				// and not to the finished one.
				palabrasTotales = Persistent.getIntValue("count(*)", "palabra_practicada", "leccion="+leccionDisponible.get("id"), this);
				
				palabrasConocidas = Persistent.getIntValue("count(*)", "palabra_practicada", "nivel>0 and leccion="+leccionDisponible.get("id"), this);
				
				if(ritmo_palabras!=null && ritmo_palabras>0 && fecha_ritmo_palabras!=null && fecha_ritmo_palabras.equals(dateFormat.format(new Date()))) {					
					textoParrafo(getResources().getString(R.string.assistant_learned_words_rate_to_end, ritmo_palabras));
					// ritmo_palabras is above zero here, so the division is defined. The days are
					// rounded up: 25 words left at 10 a day give 3 days, 20 give 2.
					textoDestacado(getResources().getString(R.string.assistant_days_to_learn, (int) Math.ceil((double) (palabrasTotales - palabrasConocidas)/ritmo_palabras) ));
				}
				// Storing the found lesson means the learn button and the next visit both start
				// from it.
				ConfigData.setInt("leccion_actual", leccionDisponible.getInt("id"));
			} else {				
				// No unfinished lesson exists. The button row below then offers at most a review.
				contenidosDisponibles = false;
				int gratis = 0;
	            // The gratis value comes from the app's manifest meta-data. If the lookup throws,
	            // it stays 0 and the thanks text is shown.
	            try {
					gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
	            // With gratis 1 the text asks for an upgrade and shows an image that opens the
	            // store page.
	            if(gratis==1) {
	        		textoParrafo(R.string.assistant_you_have_learned_all_upgrade);
	        		
	        		ImageView iv = new ImageView(this);
	        		Drawable full_icon = getResources().getDrawable(R.drawable.full_icon);
	        		iv.setImageDrawable(full_icon);
	        		iv.setLayoutParams(marginParams);
	        		((ViewGroup)findViewById(R.id.speechBubble)).addView(iv);
	        		
	        		iv.setOnClickListener(new OnClickListener() {
	        			
	        			@Override
	        			public void onClick(View v) {
	        				
	        				// The package id for the store link is read from the full_app_url
	        				// meta-data when tapped; if the lookup throws, it stays empty.
	        				String full_app_url = "";

	        	            try {
	        					full_app_url = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("full_app_url");
	        				} catch (NameNotFoundException e) {
	        					e.printStackTrace();
	        				}
	        				
	        				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+full_app_url));
	        				startActivity(browserIntent);
	        				
	        			}
	        		});
	        		   
	    		} else {
	    			textoParrafo(R.string.assistant_you_have_learned_all_thanks);
	    		}
			}
			
		} else {
			if(ritmo_palabras!=null && ritmo_palabras>0 && fecha_ritmo_palabras!=null && fecha_ritmo_palabras.equals(dateFormat.format(new Date()))) {				
				textoParrafo(getResources().getString(R.string.assistant_learned_words_rate_to_end, ritmo_palabras));
				// Same day estimate as for the next lesson: 7 left at 3 a day give 3.
				textoDestacado(getResources().getString(R.string.assistant_days_to_learn, (int) Math.ceil( (double) (palabrasTotales - palabrasConocidas)/ritmo_palabras) ));
			}
		}
		
		// The buttons are rebuilt from scratch so none from an earlier dialog remain.
		botones.removeAllViews();
		
		// With nothing left to learn, the review check is repeated, and a review button appears
		// only if some lesson has at least 10 due words.
		if(!contenidosDisponibles) {
			leccionRepaso = null;
			List<Persistent> repasos = Persistent.cargaStatic("palabra_practicada", "select count(*) as cantidad, leccion from palabra_practicada where nivel>0 and fecha_repaso<=\"" + Fecha.getSqlDate() + "\" group by leccion");
			for (Persistent repaso: repasos) {
        		if(repaso.getInt("cantidad")<10) {
        			continue;
        		}
        		
        		leccionRepaso = new Persistent("leccion", repaso.getInt("leccion"));
        		cantidadRepaso = repaso.getInt("cantidad");
        		
        		if(cantidadRepaso>20)
        			cantidadRepaso = 20;
        		
        		break;
        	}
			
			if(leccionRepaso!=null) {
				addButton(R.string.assistant_review, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						repasoDialog();
						
					}
				});
			}
			
		} else {
			// While content remains, the learn and lessons buttons are offered instead.
			Button try_exercise = new Button(this);
			try_exercise.setText(R.string.assistant_learn_button);
			try_exercise.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			botones.addView(try_exercise);
			
			learnButton(try_exercise);
			
			addButton(R.string.assistant_go_lessons, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					lessonsDialog();			
				}
			});
		}			
		
		addPhrasebookButton();
	}
	
	/**
	 * Attaches the start-learning action to the given view. All lesson data is read at tap time,
	 * not when the listener is attached.
	 */
	public void learnButton(View button) {
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Same default as levelDialog: the lesson with orden 1 becomes current if none is
				// stored.
				if (ConfigData.getInt("leccion_actual", AssistantActivity.this) == null) {
					ConfigData.setInt("leccion_actual", Persistent.getIntValue("id", "leccion", "orden=1", AssistantActivity.this));
				}
				
				Persistent leccion_actual = new Persistent("leccion", ConfigData.getInt("leccion_actual", AssistantActivity.this));
	    		
	    		Intent intent = new Intent(getApplicationContext(), ChooseOptions.class);
	    		
	    		if(leccion_actual.getInt("tipo") == 2) {
	    			intent = new Intent(getApplicationContext(), Write.class);
		    		
		    	}
	    		
	    		String arr[]={"","ingles", "romaji", "hiragana", "kanji"};
	    		
	    		intent.putExtra("leccion", leccion_actual.getInt("id"));
	    		// tipo 1 marks a learning run; the review path sends 2. Activity choice and
	    		// question/answer mapping follow the same rules as the review button.
	    		intent.putExtra("tipo", 1);
	    		
	    		if(leccion_actual.getInt("id") == 1) {
	    			// mostrar unicamente japones
	    			String pref_text = PreferenceManager.getDefaultSharedPreferences(v.getContext()).getString("pref_exercise_options_question", "");
	    			if(pref_text.compareTo("hiragana")==0 || pref_text.compareTo("kanji")==0) {
	    				intent.putExtra("pregunta", pref_text);			
					} else if(pref_text.compareTo("hidden")==0) {
						// mostrar unicamente sonido
						intent.putExtra("pregunta", "");	
					} else {
						intent.putExtra("pregunta", arr[leccion_actual.getInt("pregunta")]);	
					}
	    		} else {
	    			intent.putExtra("pregunta", arr[leccion_actual.getInt("pregunta")]);
	    		}
	    		intent.putExtra("respuesta", arr[leccion_actual.getInt("respuesta")]);
	    		intent.putExtra("pronunciacion", leccion_actual.getInt("pronunciacion"));
	    		
	    		// The result returns as LEARNING_EXERCISE, which triggers the review check in
	    		// onActivityResult.
	    		startActivityForResult(intent, LEARNING_EXERCISE);
	    		
			}
		});
	}
	
	/**
	 * First-run screen. Its text goes into the R.id.dialog view as HTML, with the img tag drawn by
	 * ImageGetter.
	 */
	public void presentationDialog() {
		Spanned dialog = Html.fromHtml(

				 getString(R.string.assistant_welcome)
				+
				"<p><strong><big>"+getString(R.string.assistant_presentation)+"</big></strong></p>" 
				+
				"<p>"+getString(R.string.assistant_I_give_data)+" "
				+getString(R.string.assistant_I_will_appear)+"</p>"
				+ " <img src='asistente.png' />"
				+
				"<p>"+getString(R.string.assistant_exercise_or_phrasebook)+"</p>", 

				new ImageGetter(), null);
		((TextView)findViewById(R.id.dialog)).setText(dialog);
    	

    	botones.removeAllViews();
    	
    	addButton(R.string.assistant_try_exercise, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the three buttons stores asistente_presentado as 1, so onCreate skips
				// this screen from then on.
				ConfigData.setInt("asistente_presentado", 1);
				
				// The sample exercise uses fixed options, lesson 1 with romaji questions and
				// ingles answers, and no lesson row is read.
				Intent intent = new Intent(getApplicationContext(), ChooseOptions.class);
				intent.putExtra("lista", 0);
				intent.putExtra("tipo", 1);
				intent.putExtra("pregunta", "romaji");
				intent.putExtra("respuesta", "ingles");
				intent.putExtra("pronunciacion", 1);
				
				intent.putExtra("leccion", 1);
				
				startActivityForResult(intent, LEARNING_EXERCISE);
			}
		});
    	
    	
    	addButton(R.string.assistant_go_lessons, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigData.setInt("asistente_presentado", 1);
				lessonsDialog();			
			}
		});
    	
    	// finish closes the assistant. It does not store a choice beyond the presentation flag.
    	addButton(R.string.assistant_go_phrasebook, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigData.setInt("asistente_presentado", 1);
				finish();
			}
		});
	}
	
	/**
	 * Bold, centred 25 dp line using the shared marginParams. It is added at the end of the
	 * bubble, so call order is display order.
	 */
	public void textoDestacado(String texto) {
		TextView texto1 = new TextView(this);
		texto1.setText(texto);
		texto1.setGravity(Gravity.CENTER);
		texto1.setTypeface(null, Typeface.BOLD);
		texto1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
		texto1.setLayoutParams(marginParams);
		dialogo.addView(texto1);
	}
	
	/**
	 * Plain 20 dp paragraph; it gets no layout params here, so the container's defaults apply
	 * rather than marginParams.
	 */
	public void textoParrafo(String texto) {
		TextView texto1 = new TextView(this);
		texto1.setText(texto);
		texto1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		dialogo.addView(texto1);
	}
	
	/**
	 * Same as the String version, but takes a string resource id.
	 */
	public void textoDestacado(int texto) {
		TextView texto1 = new TextView(this);
		texto1.setText(texto);
		texto1.setGravity(Gravity.CENTER);
		texto1.setTypeface(null, Typeface.BOLD);
		texto1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
		texto1.setLayoutParams(marginParams);
		dialogo.addView(texto1);
	}
	
	public void textoParrafo(int texto) {
		TextView texto1 = new TextView(this);
		texto1.setText(texto);
		texto1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		dialogo.addView(texto1);
	}
	
	private void addPhrasebookButton() {
		addButton(R.string.assistant_go_phrasebook, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}

	/**
	 * Each button gets weight 1, so buttons in the row share its space equally; the listener is
	 * attached after the button is added.
	 */
	private void addButton(int texto, OnClickListener onClickListener) {
		Button boton = new Button(this);
		boton.setText(texto);
		boton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		botones.addView(boton);
		
		boton.setOnClickListener(onClickListener);
	}
	
	/**
	 * Supplies the images for the presentation HTML. Only the source asistente.png is recognised;
	 * any other source returns null.
	 */
	private class ImageGetter implements Html.ImageGetter {
	 
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        if(source.equals("asistente.png")) {
	        	drawable = getResources().getDrawable(R.drawable.asistente);
	        	// Html needs bounds on returned drawables to draw them; the intrinsic size shows
	        	// the image unscaled.
	        	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	        }
	        return drawable;
	    }
	}
	
	/**
	 * Converts dp to pixels for the current screen and truncates. Example: 6 dp at density 1.5
	 * gives 9.0, so 9; at 1.33 it gives 7.98, so 7.
	 */
	public int dp2px(float yourdpmeasure) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yourdpmeasure, getResources().getDisplayMetrics());
	}
	
	/**
	 * Returning true makes the inflated main menu visible on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}	
		
}
