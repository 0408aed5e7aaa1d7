package com.velrotro.japanesephrasebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.DrawResultListener;
import com.obnolix.view.DrawView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WriteTermActivity extends DefaultActivity {	
	private String tipo;
	private String termino;
	private int currentChar = 0;
	private DrawView draw;
	private Persistent persistent;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_term);
		tipo = getIntent().getExtras().getString("tipo");
		termino = getIntent().getExtras().getString("termino");
		
		// The term extra must be a numeric id, or parseInt throws.
		persistent = new Persistent(this,"termino",Integer.parseInt(termino));
		setTitle(persistent.get("ingles"));
		((TextView) findViewById(R.id.answer)).setText("");
		draw = (DrawView) findViewById(R.id.draw);
		draw.setDrawResultListener(new DrawResultListener() {					
			@Override
			public void onResult(boolean error) {
				onDrawResult(error);
			}
		});
		showCharacter();		     
	}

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
	
	public void onDrawResult(boolean error){
		if(error) {
			// Redraw the current character's strokes after a short pause
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {				
				public void run() {					
					timer.cancel();
					runOnUiThread(new Runnable() {
						
						public void run() {
							// Timer tasks run off the UI thread, so the view update is posted
							// back; it replays the strokes last loaded by showCharacter.
							draw.setLines(lines, 0);
							
						}
					});
				}
			}, 1000);			
		}
		else {
			// Not the last character yet: append it, then move on. The else branch appends the
			// last one and ends the exercise.
			if(currentChar+1<persistent.get(tipo).length()) {
				((TextView)findViewById(R.id.answer)).setText(""+((TextView)findViewById(R.id.answer)).getText()+persistent.get(tipo).charAt(currentChar));
				currentChar++;
				// Characters with no stroke record are skipped and never appended to the answer;
				// the loop stops at the first character that has strokes. When only such
				// characters are left, the word ends on the last one.
				while (currentChar < persistent.get(tipo).length() && !showCharacter())
					currentChar++;
				if (currentChar == persistent.get(tipo).length()) {
					currentChar--;
					onDrawResult(false);
				}
			} else {				
				((TextView)findViewById(R.id.answer)).setText(""+((TextView)findViewById(R.id.answer)).getText()+persistent.get(tipo).charAt(currentChar));
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Well done");
				alert.setMessage("You have written the word correctly");
				alert.setPositiveButton("Return",new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						
					}
				});
				alert.show();				
			}	
		}
	}
	
	/**
	 * This method is used to return the values (x,y) that has the canvas in the positions
	 * that the first parameter refers.
	 * @param s, first parameter, shows the position. For example "25,90"
	 * @return integer with value x or y.
	 */
	public int getNum(String s){		
		// Only digits are read, so "-25" gives 25, "2.5" gives 25, and a token with no digits
		// gives 0.
		int result = 0;
		for(int k=0;k<s.length();k++)
			if(Character.isDigit(s.charAt(k))){
				result = result*10 + Integer.parseInt(""+s.charAt(k));					
			}
		return result;
	}
	
	List<List<Point>> lines;
	boolean showCharacter(){
		Persistent caracteres = new Persistent("caracter");
		List<Persistent> caracteres_encontrados = caracteres.getBy("caracter",""+persistent.get(tipo).charAt(currentChar));
		if (caracteres_encontrados.size()==0)
			return false;
		// Only the first matching record is used when several share the character.
		Persistent caracter = caracteres_encontrados.get(0);
        lines = new ArrayList<List<Point>>();
        // Strokes are separated by ";", points by spaces, and x and y by ",". A token without a
        // comma is dropped.
        for (String line : caracter.get("trazos").split(";")){
            List<Point> segments = new ArrayList<Point>();
            for (String segment : line.split(" ")){
            	if (segment.split(",").length>1){
            		Point point = new Point(getNum(segment.split(",")[0]),getNum(segment.split(",")[1])); 
            		segments.add(point);
            	}                  
            }
            lines.add(segments);
       }         		
		draw.setLines(lines,0);
		return true;
	}
	
}
