/*
 * Shows one suggestion with its comments and lets the user vote on it or add a comment, talking to
 * a web service by HTTP POST. onCreate fills the header from intent extras and starts a background
 * thread that calls loadInfo, which fetches the suggestion JSON and hands it to showSuggestion on
 * the UI thread. Voting and commenting each open a progress dialog and run votaSugerencia or
 * enviaComentario on a worker thread. The worker posts the outcome back with runOnUiThread, and a
 * Handler then dismisses the dialog. All three requests carry the same signed form fields, built
 * from the "gratis" manifest value, the user key and a time-stamped MD5 key; the votada flag, set
 * by showSuggestion and flipped by votoRecibido, decides whether the next vote counts up or down.
 */
package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.helpers.Fecha;
import com.obnolix.learnexperiment.model.ConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends ListActivity {
	/**
	 * Shown by the vote and comment handlers and dismissed by the worker threads' Handlers; the
	 * initial load shows no dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * Replaced by loadInfo with the parsed response; it stays an empty object if parsing fails, so
	 * showSuggestion's getInt then throws and is caught.
	 */
	private JSONObject suggestion = new JSONObject();
	/**
	 * Suggestion id from the "item" extra, appended to every service path.
	 */
	private String item;
	/**
	 * Comment objects taken from the response's "comments" array; the adapter built in
	 * showSuggestion is created over this list.
	 */
	private List<JSONObject> nodos = new ArrayList<JSONObject>();
	private CommentsListAdapter list_adapter;
	/**
	 * Mixed into every MD5 key between the two halves of the timestamp, so the service can rebuild
	 * the same hash from fkey.
	 */
	private String secretKey = "SECRET_KEY_PLACEHOLDER";
	/**
	 * True when the current user has voted; it chooses whether votoRecibido adds or removes votes
	 * and which icon it shows.
	 */
	private boolean votada = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		
		// Keeps the keyboard hidden when the screen opens, so the comment field does not raise it
		// before the content loads.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		item = getIntent().getExtras().getString("item");
		
		// Cargamos las cabeceras
		((TextView) findViewById(R.id.title)).setText(getIntent().getExtras().getString("title"));
		((TextView) findViewById(R.id.description)).setText(getIntent().getExtras().getString("description"));
		
		// Cargamos los datos de la sugerancia mediante el web service
		Actualiza updateThread = new Actualiza(this);
		// Runs loadInfo off the UI thread, because the HTTP call blocks.
		updateThread.start();
		
		((EditText) findViewById(R.id.comment)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
			          boolean handled = false;  
			          // Sends on the keyboard's search or done action, or on a hardware Enter
			          // key-down; event can be null for IME actions, hence the null checks.
			          if (actionId == EditorInfo.IME_ACTION_SEARCH ||  
			        	  actionId == EditorInfo.IME_ACTION_DONE ||  
			        	  (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  

			        	  // Shift+Enter does not send; handled stays false, so the field handles
			        	  // the key itself.
			        	  if (event == null || !event.isShiftPressed()) {
			        		    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							    // Hides the keyboard from whichever view currently has focus,
							    // normally the comment field.
							    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							    
								// The dialog is indeterminate and cannot be cancelled; only
								// EnviaComentario's Handler dismisses it, after the request
								// finishes.
								dialog = ProgressDialog.show(SuggestionActivity.this, 
										 "",
										 getResources().getText(R.string.updating_content),
										 true,
										 false);
								
								// Enviamos el comentario mediante el web service
								EnviaComentario updateThread = new EnviaComentario(SuggestionActivity.this);
								updateThread.start();	

								// Returning true consumes the action, so the editor does not also
								// act on it.
								handled = true;  
			        	  }
			          }  
			        return handled;  
			    }  
		});
		
		findViewById(R.id.vote).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Same non-cancelable dialog, dismissed by VotaSugerencia's Handler.
				dialog = ProgressDialog.show(SuggestionActivity.this, 
						 "",
						 getResources().getText(R.string.updating_content),
						 true,
						 false);
				
				// Enviamos el voto mediante el web service
				VotaSugerencia updateThread = new VotaSugerencia(SuggestionActivity.this);
				updateThread.start();	
			}
		});
	}

	/**
	 * Runs on a worker thread: it posts the signed fields to the vote path for this item and
	 * treats a 200 status as success; the count and icon change is left to votoRecibido on the UI
	 * thread.
	 */
	public void votaSugerencia() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/vota/"+item);
		
		String type = "", userKey = "", md5_key = "", fkey = "";
		int gratis = 0;
		
		try {
			// Reads the integer "gratis" from the application's manifest meta-data; if the package
			// lookup fails it stays 0.
			gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		userKey = ConfigData.getUserKey(this);
		// gratis 1 sends type "1"; any other value, including the default 0, sends "2".
		type = (gratis == 1)? "1" : "2";
		
		// 14-character stamp; the key hashes the last eight characters (day onward), then the
		// secret, then the first six (year and month).
		fkey = Fecha.format("yyyyMMddhhmmss");
		
		try {
			// Example: for a stamp written as "AAAAAABBBBBBBB", the hashed text is "BBBBBBBB" +
			// secretKey + "AAAAAA". If MD5 is unavailable, the key stays empty and the request is
			// still sent.
			md5_key = md5(fkey.substring(6) + secretKey + fkey.substring(0,6));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 		// Same field names and order as in enviaComentario and loadInfo.
 		nameValuePairs.add(new BasicNameValuePair("idioma", getResources().getString(R.string.language)));
 		nameValuePairs.add(new BasicNameValuePair("md5_key", md5_key));
 		nameValuePairs.add(new BasicNameValuePair("fkey", fkey));
 		nameValuePairs.add(new BasicNameValuePair("userKey", userKey));
 		nameValuePairs.add(new BasicNameValuePair("type", type));
		
		boolean recibido = false;
		try {
			// No charset is passed here, so the entity's default encoding applies.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			// Only status 200 counts; any other status, or an exception below, leaves recibido
			// false.
			recibido = response.getStatusLine().getStatusCode() == 200;
			
			Log.d("test","http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/vota/"+item);
			Log.d("test", response.toString());
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final boolean votoEnviado = recibido;
		// Posted before the thread's Handler message, so on the main queue the count update or
		// error toast runs before the dialog is dismissed.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (votoEnviado)
		    		votoRecibido();
		    	else
		    		Toast.makeText(SuggestionActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
		    }
		});
	}

	/**
	 * Runs on the UI thread after a successful vote: it flips votada, swaps the icon and adjusts
	 * the count parsed from the votes label.
	 */
	public void votoRecibido() {
		int gratis = 0;
		
		try {
			gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		TextView votes_field = ((TextView) findViewById(R.id.votes));
		
		// The label reads "<count> <votes word>", as written by showSuggestion and by the end of
		// this method, so the first space-separated token is the number.
		String votes = votes_field.getText().toString().split(" ")[0];
		
		// Throws NumberFormatException if the label has no leading number, for example when the
		// suggestion never loaded.
		Integer n_votes = Integer.parseInt(votes);
		
		if (votada) {
			((ImageButton) findViewById(R.id.vote)).setImageDrawable(getResources().getDrawable(R.drawable.no_voto));
			votada = false;
			// With gratis 0 a vote weighs 20, otherwise 1; for example, "25 votes" becomes "5
			// votes" when unvoting with gratis 0.
			n_votes = (gratis == 0)? n_votes - 20: n_votes - 1;
			
		}
		else {
			((ImageButton) findViewById(R.id.vote)).setImageDrawable(getResources().getDrawable(R.drawable.voto));
			votada = true;
			// Example: "5 votes" becomes "25 votes" with gratis 0, or "6 votes" with gratis 1.
			n_votes = (gratis == 0)? n_votes + 20: n_votes + 1;
		}
		
		((TextView) findViewById(R.id.votes)).setText(n_votes.toString()+" "+getResources().getString(R.string.votes));
	}

	/**
	 * Worker-thread counterpart of votaSugerencia for comments: it sends the same signed fields
	 * plus the comment field's text to the add-comment path, and on 200 closeDialog appends the
	 * comment locally on the UI thread.
	 */
	public void enviaComentario() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/add_comentario/"+item);
		
		String type = "", userKey = "", md5_key = "", fkey = "";
		int gratis = 0;
		
		try {
			gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		userKey = ConfigData.getUserKey(this);
		type = (gratis == 1)? "1" : "2";
		
		fkey = Fecha.format("yyyyMMddhhmmss");
		
		try {
			md5_key = md5(fkey.substring(6) + secretKey + fkey.substring(0,6));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Read from the view on the worker thread; the field is cleared only later, in
		// closeDialog, after the server has accepted the comment.
		String text = ((EditText) findViewById(R.id.comment)).getText().toString();
			
 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 		nameValuePairs.add(new BasicNameValuePair("idioma", getResources().getString(R.string.language)));
 		nameValuePairs.add(new BasicNameValuePair("md5_key", md5_key));
 		nameValuePairs.add(new BasicNameValuePair("fkey", fkey));
 		nameValuePairs.add(new BasicNameValuePair("userKey", userKey));
 		nameValuePairs.add(new BasicNameValuePair("type", type));
 		nameValuePairs.add(new BasicNameValuePair("text", text));
		
		boolean enviado = false;
		try {
			// UTF-8 so that non-ASCII comment text reaches the service intact.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			enviado = httpClient.execute(httpPost).getStatusLine().getStatusCode() == 200;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final boolean comentarioEnviado = enviado;
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (comentarioEnviado)
		    		closeDialog();
		    	else
		    		Toast.makeText(SuggestionActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
		    }
		});
	}

	/**
	 * Does not touch the dialog: it appends the just-sent text to the list as a local comment
	 * object and clears the input, without reloading from the service.
	 */
	public void closeDialog() {
		JSONObject comentario = new JSONObject();
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// The author shown for the new comment is the "pref_username" preference, or empty if
			// it was never set.
			String user = prefs.getString("pref_username", "");
			
			// The text is read here, before the field is cleared below.
			comentario.put("texto", ((EditText) findViewById(R.id.comment)).getText().toString());
			comentario.put("user", user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Before the suggestion has loaded there is no list to add to; the load lists the server's comments
		if (list_adapter != null) {
			list_adapter.add(comentario);
			// Scrolls to the newly appended last row.
			getListView().setSelection(list_adapter.getCount() - 1);
		}
		((EditText) findViewById(R.id.comment)).setText("");
	}	

	/**
	 * Worker-thread loader: it posts the signed fields to the suggestion path, collects a 200
	 * response body, and parses it into suggestion and nodos before handing off to showSuggestion
	 * on the UI thread.
	 */
	public void loadInfo() {
		StringBuilder builder = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		
		String type = "", userKey = "", md5_key = "", fkey = "";
		int gratis = 0;
		
		try {
			gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		userKey = ConfigData.getUserKey(this);
		type = (gratis == 1)? "1" : "2";
		
		fkey = Fecha.format("yyyyMMddhhmmss");
		
		try {
			md5_key = md5(fkey.substring(6) + secretKey + fkey.substring(0,6));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("idioma", getResources().getString(R.string.language)));
		nvps.add(new BasicNameValuePair("md5_key", md5_key));
		nvps.add(new BasicNameValuePair("fkey", fkey));
		nvps.add(new BasicNameValuePair("userKey", userKey));
		nvps.add(new BasicNameValuePair("type", type));
		
		HttpPost post = new HttpPost("http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/sugerencia/"+item);

		// Sin los parámetros: llevan la clave del usuario
		Log.d("url","http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/sugerencia/"+item);
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status leaves the builder empty; parsing "" then throws JSONException, and
			// suggestion and nodos keep their previous values.
			if (statusCode == 200) {
				
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader
						(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line breaks, which the JSON parse does not need.
					builder.append(line);
				}
				reader.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the client's connections whether or not the request succeeded.
		client.getConnectionManager().shutdown();

		try {
			suggestion = new JSONObject(builder.toString());
			// A fresh list for each load, so rows from an earlier load never carry over.
			nodos = new ArrayList<JSONObject>();
			
			// A missing "comments" key throws here, leaving nodos empty while suggestion already
			// holds the parsed object.
			for (int i = 0; i < suggestion.getJSONArray("comments").length(); i++)				
				nodos.add(suggestion.getJSONArray("comments").getJSONObject(i));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Always posted, even after a failed request, so the screen still gets an adapter.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	showSuggestion();
		    }
		});
	}

	/**
	 * Runs loadInfo on its own thread and then signals a Handler whose handleMessage does nothing,
	 * since this load shows no dialog.
	 */
	private class Actualiza extends Thread {
        private Handler handler;
		private SuggestionActivity vista;
     
        public Actualiza(SuggestionActivity vista) {
            this.vista = vista;
            // Created in the constructor, which onCreate calls on the UI thread, so handleMessage
            // runs on the main looper.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                }
            };
        }
     
        public void run() {
        	vista.loadInfo();
            handler.sendEmptyMessage(0);
        }
	}

	/**
	 * Runs enviaComentario, then dismisses the dialog opened by the editor listener.
	 */
	private class EnviaComentario extends Thread {
        private Handler handler;
		private SuggestionActivity vista;
     
        public EnviaComentario (SuggestionActivity vista) {
            this.vista = vista;
            handler = new Handler() {
                public void handleMessage(Message msg) {
                	// Dismisses the activity's dialog field, which holds the dialog shown most
                	// recently.
                	dialog.dismiss();
                }
            };
        }
     
        public void run() {
        	vista.enviaComentario();
            handler.sendEmptyMessage(0);
        }
	}

	/**
	 * Same pattern for votaSugerencia and the vote button's dialog.
	 */
	private class VotaSugerencia extends Thread {
        private Handler handler;
		private SuggestionActivity vista;
     
        public VotaSugerencia (SuggestionActivity vista) {
            this.vista = vista;
            handler = new Handler() {
                public void handleMessage(Message msg) {
                	dialog.dismiss();
                }
            };
        }
     
        public void run() {
        	vista.votaSugerencia();
            handler.sendEmptyMessage(0);
        }
	}

	/**
	 * Must run on the UI thread; it builds the comment list over nodos and fills the header views
	 * from the parsed suggestion.
	 */
	private void showSuggestion() {
		list_adapter = new CommentsListAdapter(this, R.layout.suggestion_list_item, nodos);
		setListAdapter(list_adapter);

		try {
			// A positive user_vote means this user already voted, so the filled icon is shown and
			// the next vote becomes a removal.
			if( suggestion.getInt("user_vote") > 0 ) {
				votada = true;
				((ImageButton) findViewById(R.id.vote)).setImageDrawable(getResources().getDrawable(R.drawable.voto));
			}
			
			((TextView) findViewById(R.id.votes)).setText(suggestion.getString("votes")+" "+getResources().getString(R.string.votes));
			((TextView) findViewById(R.id.title)).setText(suggestion.getString("title"));
			((TextView) findViewById(R.id.author)).setText(suggestion.getString("user"));
			((TextView) findViewById(R.id.description)).setText(suggestion.getString("description"));
		} catch (JSONException e) {
			// A missing key stops filling at that point; views not yet reached keep their earlier
			// text.
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the digest as 32 lowercase hex digits, or null for null input.
	 */
	public static String md5(String contrasenia) throws NoSuchAlgorithmException {
		String clave = null;
		
		if (contrasenia != null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(contrasenia.getBytes());
	        // Signum 1 keeps the number positive; toString(16) drops leading zero digits, so a
	        // digest whose first byte is 0x0a yields 31 digits and the loop below prepends one
	        // "0".
	        clave = new BigInteger(1, md.digest()).toString(16);
	        while (clave.length() < 32 ) clave = "0"+clave;
	    }
        
		return clave;
    }
}
