/*
 * Base activity for the phrasebook's drill screens. It builds a shuffled list of term rows from
 * the database and picks which one to ask next from each question's level and its "next" wait
 * value. It updates those values on right and wrong answers, and once every question is mastered
 * it writes spaced-review results back and closes. onCreate fills questions according to tipo: new
 * words, due reviews, a stored exercise or a word list. selectQuestion, acierto and fallo work on
 * the entry at index current, and showStatistics checks for completion and calls the showQuestion
 * hook to continue; state survives recreation through onSaveInstanceState and restart(Bundle).
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.helpers.Fecha;
import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.ProgressView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * progress must be set before showStatistics or restart() run, since both call it and this class
 * does not assign it.
 */
public class ExercisesCommon  extends Activity {

	/**
	 * Index into questions of the question being answered; fallo and acierto change that entry.
	 */
	protected int current = 0;

	/**
	 * pregunta and respuesta hold column names of a term row, and respuesta picks the field whose
	 * length feeds respuestas_length.
	 */
	protected String pregunta;
	protected String respuesta;
	protected int pronunciacion;
	protected int tipo;
	protected Integer ejercicio;

	protected ArrayList<Persistent> questions;
	protected Persistent exercise;

	/**
	 * Wait value given to a question on reaching each level: rising from 1 to 2 sets next to 5,
	 * and the top level 4 (maxLevel-1) gets 20.
	 */
	protected int[] nextByLevel = { 0, 1, 5, 10, 20 };
	protected int maxLevel = nextByLevel.length; 

	private MediaPlayer mediaPlayer;
	protected ProgressView progress;
	/**
	 * -1 means selectQuestion must choose; any other value is returned as is.
	 */
	protected int next = -1;
	protected int fails = 0;
	/**
	 * Set when selectQuestion fell back to a random top-level question, so the following call
	 * prefers the unmastered question with the smallest next.
	 */
	boolean lastQuestionKnown = false;
	protected int respuestas_length = 0;
	protected List<Persistent> palabras_practicadas;

	protected Integer leccion=0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A recreated activity restores its list and counters instead of querying again, keeping
		// the shuffled order and levels.
		if(savedInstanceState != null){
			restart(savedInstanceState);
		}else{
			fails = 0;
			pregunta=getIntent().getExtras().getString("pregunta");
			respuesta=getIntent().getExtras().getString("respuesta");
			pronunciacion = getIntent().getExtras().getInt("pronunciacion");
			tipo = getIntent().getExtras().getInt("tipo");
			leccion = getIntent().getExtras().getInt("leccion");

			questions =  new ArrayList<Persistent>();
			if(tipo == 1){
				// tipo 1: new words (nivel 0) of the lesson in orden, at most 10.
				palabras_practicadas = Persistent.getRows("palabra_practicada", "nivel=0 and leccion="+leccion, "orden", "10");
				for(Persistent ppractica : palabras_practicadas){
					addPregunta(ppractica.getInt("palabra")); 
				}
				
			}else if(tipo == 2){
				// tipo 2: learned words whose review date is today or earlier, lowest nivel first,
				// at most 20.
				palabras_practicadas = Persistent.getRows("palabra_practicada", "nivel>0 and fecha_repaso<=\""+Fecha.getSqlDate()+"\" and leccion="+leccion, "nivel, fecha_repaso desc", "20");
				for(Persistent ppractica : palabras_practicadas){
					addPregunta(ppractica.getInt("palabra")); 
				}
			}else if(tipo == 10){
				
				ejercicio = getIntent().getExtras().getInt("ejercicio");
				Persistent tmp_ejercicio = new Persistent("ejercicio",ejercicio);
				
				// The exercise row stores indices into this array, so 0 means English and 3 means
				// kanji.
				String[] optionsArray = {"ingles","romaji","hiragana","kanji"};
				pregunta = optionsArray[tmp_ejercicio.getInt("pregunta")];
				respuesta = optionsArray[tmp_ejercicio.getInt("respuesta")];
				pronunciacion = tmp_ejercicio.getInt("pronuncia");
				Integer n_preg = tmp_ejercicio.getInt("num_preguntas");
				Integer n_nuevas = tmp_ejercicio.getInt("num_nuevas");
				// Three queries fill up to num_preguntas: failed items without a streak first,
				// then items with a streak, both capped at num_preguntas-num_nuevas, then untried
				// items for the rest. With 10 and 3, finding 4 failed rows leaves 3 streak slots;
				// if only 2 are found, up to 4 untried rows follow.
				palabras_practicadas = Persistent.getRows("pregunta_ejercicio", "activa=1 and fallos>0 and aciertos_seguidos=0 and ejercicio="+ejercicio, "ultimo_repaso", ""+(n_preg-n_nuevas));
				palabras_practicadas.addAll(Persistent.getRows("pregunta_ejercicio", "activa=1 and aciertos_seguidos>0 and ejercicio="+ejercicio, "ultimo_repaso", ""+(n_preg-n_nuevas-palabras_practicadas.size())));
				palabras_practicadas.addAll(Persistent.getRows("pregunta_ejercicio", "fallos=0 and aciertos_seguidos=0 and activa=1 and ejercicio="+ejercicio, "termino", ""+(n_preg-palabras_practicadas.size())));
				
				for(Persistent practicada : palabras_practicadas){
					addPregunta(practicada.getInt("termino")); 
				}

			}else{
				// Any other tipo drills every term of the list whose id arrives as a string extra.
				exercise = new Persistent(this,"lista",Integer.parseInt(getIntent().getExtras().getString("lista")));

				Persistent componente = new Persistent("termino_lista");
				List<Persistent> componentes = componente.getBy("lista",exercise.get("id"));
				for(Persistent componentes1 : componentes){
					addPregunta(componentes1.getInt("termino")); 
				}
			}
			// Shuffling happens only on a fresh start; restored state keeps its order.
			Collections.shuffle(questions);

		}

	}

	public void restart(Bundle savedInstanceState){
		current = savedInstanceState.getInt("current");
		questions = (ArrayList<Persistent>) savedInstanceState.getSerializable("questions");
		// next takes the saved current index, so the first selectQuestion after recreation returns
		// the question that was showing.
		next = savedInstanceState.getInt("current");
		fails = savedInstanceState.getInt("fails");
		lastQuestionKnown = savedInstanceState.getBoolean("lastQuestionKnown");
		pregunta = savedInstanceState.getString("pregunta");
		respuesta = savedInstanceState.getString("respuesta");
		pronunciacion = savedInstanceState.getInt("pronunciacion");
		tipo = savedInstanceState.getInt("tipo");
		respuestas_length = savedInstanceState.getInt("respuestas_length");
		leccion = savedInstanceState.getInt("leccion");
		// Bundle.getInt gives 0 for a key that was not saved, so outside tipo 10 ejercicio becomes
		// 0 rather than null.
		ejercicio = savedInstanceState.getInt("ejercicio");
		palabras_practicadas = (ArrayList<Persistent>) savedInstanceState.getSerializable("palabras_practicadas");
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("current", current);
		savedInstanceState.putSerializable("questions", questions);
		savedInstanceState.putInt("fails", fails);
		savedInstanceState.putBoolean("lastQuestionKnown", lastQuestionKnown);
		savedInstanceState.putString("pregunta", pregunta);
		savedInstanceState.putString("respuesta", respuesta);
		savedInstanceState.putInt("pronunciacion", pronunciacion);
		savedInstanceState.putInt("tipo", tipo);
		savedInstanceState.putInt("respuestas_length", respuestas_length);
		savedInstanceState.putInt("leccion", leccion);
		// solo los ejercicios de tipo 10 tienen ejercicio asignado
		if(ejercicio != null){
			savedInstanceState.putInt("ejercicio", ejercicio);
		}
		savedInstanceState.putSerializable("palabras_practicadas", (ArrayList<Persistent>) palabras_practicadas);
		
		
	}	

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player kept by playSound.
		if(mediaPlayer!=null) mediaPlayer.release();
	}

	private void addPregunta(int pregunta){
		Persistent termino = new Persistent("termino", pregunta);
		// Every question starts at level 2 with next 0; showStatistics treats level 2 as not yet
		// started and leaves respondida at 0 for it.
		termino.set("level", "2");
		termino.set("next", "0");
		termino.set("fallos_seguidos", "1");
		termino.set("fallos_parciales", "0");
		termino.set("fallada", "0");
		termino.set("respondida", "0");

		termino.set("kanji",termino.get("kanji").replace(" ", ""));
		termino.set("hiragana",termino.get("hiragana").replace(" ", ""));


		//implementación multiidioma
		try{
			// The English text is replaced by the string resource named termino plus the id. If no
			// such resource exists, getIdentifier returns 0, getString throws, and the database
			// value stays.
			termino.set("ingles",getResources().getString(getResources().getIdentifier("termino"+termino.get("id"), "string", getPackageName())));
		}catch(Exception e){
			e.printStackTrace();
		}

		int length;

		// respuestas_length ends as the length of the longest answer among all questions.
		length = termino.get(respuesta).length();
		if(length > respuestas_length){ 
			respuestas_length = length;
		}

		questions.add(termino);
	}

	// elige la siguiente pregunta según su nivel y su turno ("next")
	protected int selectQuestion(){

		// Preference order: a preset next; else the lowest-level question with next 0 below the
		// top level, found before the first level-0 question (ties keep the earliest); else the
		// first level-0 question; else, right after a random pick, the unmastered question with
		// the smallest next; else a random top-level question.
		int select = -1;


		if(next != -1){
			select = next;
		}else{
			int less = this.maxLevel-1;

			for(int i=0; i<questions.size(); i++){
				// Scanning stops at the first level-0 question, so candidates after it are ignored
				// in this pass.
				if(questions.get(i).getInt("level")==0) 
					break;

				if(questions.get(i).getInt("next")==0 && questions.get(i).getInt("level") < less){
					less = questions.get(i).getInt("level"); 
					select = i;
				}
			}

			if(select == -1){
				for(int i=0; i<questions.size(); i++){
					if(questions.get(i).getInt("level")==0){
						lastQuestionKnown = false;
						select = i;
						return select;
					}
				}

				if(lastQuestionKnown){
					int closerNext = 100;
					select = -1;
					for(int i=0; i<questions.size(); i++){
						if(questions.get(i).getInt("level") < this.maxLevel-1 && questions.get(i).getInt("next") < closerNext){
							closerNext = questions.get(i).getInt("next"); 
							select = i;
						}
					}
					if(select != -1){
						lastQuestionKnown = false;
						return select;
					}
				}

				lastQuestionKnown = true;

				int knownAmount = 0;
				for(int i=0; i<questions.size(); i++){
					if(questions.get(i).getInt("level") > this.maxLevel-2){
						knownAmount++;
					}
				}
				// Random position among the knownAmount top-level questions: with 3 known,
				// round(random*2) gives 0, 1 or 2. With none known, no index matches and select
				// falls back to 0.
				int questionSelected = (int) Math.round(Math.random()*(knownAmount-1));
				for(int i=0; i<questions.size(); i++){
					if(questions.get(i).getInt("level") > this.maxLevel-2){
						if(questionSelected==0){
							select = i;
							break;
						}else{
							questionSelected--;

						}
					}
				}
				if(select==-1){ 
					select=0;
				}
			}else{
				lastQuestionKnown = false;
			}
		}

		return select;

	}

	public void fallo(){
		// A wrong answer sends the question back to level 0 with no wait and marks it failed for
		// the review update.
		questions.get(current).setInt("level", 0);
		questions.get(current).setInt("next", 0);
		questions.get(current).setInt("fallada", 1);
		fails++;
	}

	public void acierto(){
		// A right answer raises the level by one up to the top and takes its wait from
		// nextByLevel; at the top it changes nothing.
		if(questions.get(current).getInt("level") < this.maxLevel-1){
			questions.get(current).setInt("level", questions.get(current).getInt("level")+1);
			questions.get(current).setInt("next", nextByLevel[questions.get(current).getInt("level")]);
		}
	}

	@Override
	public void onBackPressed(){
		// Word sessions report RESULT_OK even when left early, before the default back handling
		// finishes the activity.
		if(this.tipo == 1 || this.tipo==2){
			Intent mIntent = new Intent();
			this.setResult(RESULT_OK, mIntent);
		}
		super.onBackPressed(); 
	}


	public void showStatistics(boolean nextQuestion) {

		// total sums the levels of answered questions, and the drill is finished when it equals
		// size times 4, which puts every question at the top level. With 10 questions, a total of
		// 20 shows 50 percent.
		int total = 0;
		for(int i=0; i<questions.size(); i++){

			//las preguntas que aún no empezaron no se marcan como respondidas
			if(questions.get(i).getInt("level")!=2){
				questions.get(i).set("respondida", "1");
			}
			total += questions.get(i).getInt("respondida")==1 ? questions.get(i).getInt("level") : 0;

		}

		// An empty list gives total 0, which equals 0 times 4, so it counts as finished at once
		// without this division.
		if(total>0) progress.setPercent(total*100/(questions.size() * (maxLevel-1)), total, 0);

		if(total == questions.size() * (maxLevel-1)){

			if (this.tipo==10){
				for(Persistent practicada : palabras_practicadas){
					boolean fallada=false;
					for(Persistent question : questions){
						// A row counts as failed if its question was answered wrong at any point
						// in the session, even if later mastered.
						if (question.getInt("id").equals(practicada.getInt("termino")) && question.getInt("fallada")==1){
							fallada = true;
							break;
						}
					}
					if(fallada){
						practicada.set("aciertos_seguidos", "0");
						practicada.setInt("fallos",practicada.getInt("fallos")+1);
					}else{
						practicada.setInt("aciertos_seguidos", practicada.getInt("aciertos_seguidos")+1);
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					practicada.set("ultimo_repaso", dateFormat.format(new Date()));
					practicada.save();
				}
				finish();
			}else if (this.tipo==1 || this.tipo==2){
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
				// Days until the next review, indexed by nivel: nivel 1 gives 1 day, 3 gives 30, 5
				// gives 360.
				int dias_niveles[] = {1, 1, 7, 30, 90, 360};
				for(Persistent practicada : palabras_practicadas){
					boolean fallada=false;
					if (this.tipo!=1){//de momento el repaso será más laxo en las palabras iniciales
						for(Persistent question : questions){
							if (question.getInt("id").equals(practicada.getInt("palabra")) && question.getInt("fallada")==1){
								fallada = true;
								break;
							}
						}
						if(fallada){
							// In tipo 2 a failure lowers nivel by one but not below 1, and a
							// success raises it up to 5; tipo 1 words all go to nivel 1.
							if(practicada.getInt("nivel")>1){
								practicada.setInt("nivel", practicada.getInt("nivel")-1);
							}
						}else{
							if(practicada.getInt("nivel")<5){
								practicada.setInt("nivel",practicada.getInt("nivel")+1);
							}
						}
					}else{
						practicada.set("nivel","1");
					}
					//calculamos fecha hasta siguiente repaso
					practicada.set("fecha_repaso",Fecha.getSqlDatePlus(dias_niveles[practicada.getInt("nivel")]));
					practicada.save();
				}
				if(this.tipo==1){//llevaremos la cuenta de las palabras que se repasan hoy
					// Counts words started today: when the stored date is today, this session's
					// size is added; otherwise the date resets and the count starts from this
					// session.
					String fecha_ritmo_palabras = ConfigData.get("fecha_ritmo_palabras", this);
					if(fecha_ritmo_palabras!=null && fecha_ritmo_palabras.equals(dateformat.format(new Date()))){
						ConfigData.setInt("ritmo_palabras",questions.size()+ConfigData.getInt("ritmo_palabras", this));
					}else{
						ConfigData.set("fecha_ritmo_palabras", dateformat.format(new Date()));
						ConfigData.setInt("ritmo_palabras",questions.size());
					}
				}
				Intent resultData=new Intent();
				setResult(RESULT_OK, resultData );
	            finish();   
			}else{
				// List drills ask whether to repeat: yes calls restart(), no closes the activity.
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setTitle(getResources().getString(R.string.finished_exercise));
				alert.setMessage(getResources().getString(R.string.try_again));
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes_try_again), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restart();
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no_go_menu), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert.show();
			}
		}else{
			// showQuestion is empty here, so continuing has an effect only where a subclass
			// overrides it.
			if(nextQuestion){
				showQuestion(); // muestra la siguiente pregunta del ejercicio
			}
		}
	}

	protected void showQuestion(){
	}

	public void restart(){
		// Resets every question to level 0 with no wait and reshuffles it, while fallada and
		// respondida keep their values; showStatistics then marks all as answered and continues
		// the drill.
		fails = 0;
		Collections.shuffle(questions);

		for(int i=0; i<questions.size(); i++){
			questions.get(i).setInt("level", 0);
			questions.get(i).setInt("next", 0);
			questions.get(i).setInt("fallos_parciales", 0);
		}
		progress.setPercent(0, 0, 0);

		showStatistics(true);
	}

	protected void playSound(String soundName){
		// Only one player is kept, and the previous one is released before a new sound loads.
		if(mediaPlayer!=null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();

		try
		{
			AssetFileDescriptor descriptor;
			descriptor = getAssets().openFd("files/"+soundName+".mp3");

			// Offset and length are needed because the descriptor points into the packaged assets
			// rather than a standalone file.
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),     
					descriptor.getLength());
			descriptor.close();
			// prepare is synchronous, so playback starts once loading ends; any failure in loading
			// or playing is ignored and no sound plays.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (Exception e)
		{
		}
	} 
}
