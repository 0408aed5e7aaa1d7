/*
 * Shows the forum topics stored locally as "enlace" rows that have no enlace value, an empty or
 * null url and the current language, newest fecha_modificacion first. onCreate marks those rows as
 * read, fills the adapter from the local store and starts an Actualiza thread. That thread calls
 * loadList, which downloads newer topics, saves them and posts showList back to the UI thread. The
 * add-suggestion menu item lets a logged-in user post a topic: the submit handler opens a progress
 * dialog and starts EnviaTema, which calls enviaTema off the UI thread, and enviaTema ends by
 * running closeDialog to reload the list and dismiss that dialog. The nodos and adapter fields are
 * shared by all these paths.
 */
package com.velrotro.japanesephrasebook;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Forum2Activity extends ListActivity {
	/**
	 * Built in onCreate; showList and closeDialog clear and refill it, so both rely on onCreate
	 * having run first.
	 */
	private NoticiasListAdapter adapter;
	private List<Persistent> nodos;
	/**
	 * Set only by the topic submit handler; closeDialog dismisses it, so closeDialog must follow
	 * that handler.
	 */
	private ProgressDialog dialog;
	static final int ADD_SUGGESTION_REQUEST = 1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_noticias);
        
		Persistent enlaces = new Persistent("enlace");
		
		ContentValues pair = new ContentValues();
		pair.put("leida", 1);
		// Marks every stored topic for this language as read (leida=1), using the same filter as
		// the list; GridListAdapter's forum badge counts rows whose leida is not 1, so opening
		// this screen clears that badge.
		enlaces.update(pair, "enlace is null and (url is null or url=\"\") and idioma=\"" + getResources().getString(R.string.language) + "\"");
		
		// Local rows are shown at once, before the network refresh finishes.
		nodos = enlaces.getWhere("enlace is null and (url is null or url=\"\") and idioma=\"" + getResources().getString(R.string.language) + "\"", "fecha_modificacion desc");
		adapter = new NoticiasListAdapter(this, R.layout.noticia_list_item, nodos);
        setListAdapter(adapter);
        
        // The download runs on a background thread; loadList hands the adapter refresh back to the
        // UI thread itself.
        Actualiza aThread = new Actualiza(this);
        aThread.start();
    }
    
    /**
     * Runs on the Actualiza thread. The newest stored fecha_modificacion for this language is sent
     * as the fecha parameter; with no stored topics no parameter is added and the URL ends with a
     * bare "?".
     */
    public void loadList(){
		StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        String fecha = Persistent.getValue("max(fecha_modificacion)", "enlace", "enlace is null and (url is null or url=\"\") and idioma=\"" + getResources().getString(R.string.language) + "\"", this);
        if(fecha!=null)
        	params.add(new BasicNameValuePair("fecha", fecha));
        
        Log.d("url", "url: " + getResources().getString(R.string.gettemas_url) + "?" + URLEncodedUtils.format(params, "utf-8"));
    	HttpGet httpGet = new HttpGet(getResources().getString(R.string.gettemas_url) + "?" + URLEncodedUtils.format(params, "utf-8"));
    	Log.d("comentarios", "Aquí llega ");
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 body is read; any other status or an I/O failure leaves builder empty, so
            // the JSON parse below throws, is caught and saves nothing, while showList still runs.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("comentarios", "Aquí no llega ");
        
        Log.d("comentarios", "builder.toString(): " + builder.toString());

        try {
			// Expects a JSON array of topic objects; each getInt or getString throws on a missing
			// field and the catch ends the loop, so entries before a bad one stay saved and later
			// ones are skipped.
			JSONArray json = new JSONArray(builder.toString());
			for(int i=0; i<json.length(); i++){
				Persistent noticia = new Persistent("enlace");
				noticia.setInt("id", json.getJSONObject(i).getInt("id"));
				noticia.setInt("comentarios", json.getJSONObject(i).getInt("comentarios"));
				noticia.setInt("recomendaciones", json.getJSONObject(i).getInt("recomendaciones")); 
				noticia.set("titulo", json.getJSONObject(i).getString("titulo"));
				noticia.set("descripcion", json.getJSONObject(i).getString("descripcion"));
				noticia.set("imagen", json.getJSONObject(i).getString("imagen"));
				// The server's url is stored as given; a row with a non-empty url falls outside
				// this screen's filter.
				noticia.set("url", json.getJSONObject(i).getString("url"));
				noticia.set("idioma", getResources().getString(R.string.language));
				// Downloaded topics are saved as already read, so they never raise the forum
				// badge.
				noticia.setInt("leida", 1);
				noticia.setInt("usuario", json.getJSONObject(i).getInt("usuario"));
				noticia.set("imagen_usuario", json.getJSONObject(i).getString("imagen_usuario"));
				noticia.set("nombre_usuario", json.getJSONObject(i).getString("nombre_usuario"));
				noticia.set("fecha_modificacion", json.getJSONObject(i).getString("fecha_modificacion"));
				noticia.set("fecha", json.getJSONObject(i).getString("fecha"));
				noticia.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The adapter is only touched on the UI thread, so the refresh is posted there from the
        // worker thread.
        runOnUiThread(new Runnable(){
			public void run(){
				showList();
			}
		});
    }
    
    /**
     * Re-runs the onCreate query and replaces the adapter contents with the result.
     */
    public void showList(){
		Persistent enlaces = new Persistent("enlace");
		nodos = enlaces.getWhere("enlace is null and (url is null or url=\"\") and idioma=\"" + getResources().getString(R.string.language) + "\"", "fecha_modificacion desc");
		adapter.clear();
		adapter.addAll(nodos);
		adapter.notifyDataSetChanged();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.suggestions, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_suggestion) {
            
            // Posting needs a stored user_key; without one the login screen is opened and the
            // method falls through to the superclass result.
            if(ConfigData.get("user_key")!=null){   			
    			Long ultimaNoticia = ConfigData.getLong("ultimaNoticia");
    			if(ultimaNoticia!=null){   			
        			Date ahora = new Date();
        			// Minutes left of a 30-minute wait since the last post. The subtraction and
        			// division are long integer arithmetic, so ceil changes nothing: a post 12.5
        			// minutes ago gives 30 - 12 = 18 and the dialog shows 18. Once 29 whole
        			// minutes have passed faltan is at most 1 and posting goes ahead.
        			int faltan = (int) Math.ceil(30 - ((ahora.getTime()-ultimaNoticia)/60000));
        			if(faltan > 1){
        				new AlertDialog.Builder(this)
        				.setMessage(String.format(getResources().getString(R.string.wait30minutes), faltan))
        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						dialog.cancel();
        					}
        				})
        				.show(); 
        				return true; 
        			}
    			}
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(R.string.create_topic);
            	final EditText input = new EditText(this);
            	input.setInputType(InputType.TYPE_CLASS_TEXT);
            	builder.setView(input);
            	
            	builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface comment_dialog, int which) {
    		        	// Kept in the field so closeDialog can dismiss it when the post finishes;
    		        	// it cannot be cancelled by the user.
    		        	dialog = ProgressDialog.show(Forum2Activity.this, "", getResources().getText(R.string.updating_content), true, false);	
            	        
            	        // The typed text is captured when submit is pressed and sent from a
            	        // background thread.
            	        EnviaTema aThread = new EnviaTema(Forum2Activity.this, input.getText().toString());
            	        aThread.start();		            	    	
            	    }
            	});
            	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface comment_dialog, int which) {
            	        comment_dialog.cancel();
            	    }
            	});
            	
            	builder.show();    			
            	return true;
            }
            else{
        		Intent intent = new Intent(Forum2Activity.this, LoginActivity.class);
        		startActivity(intent);  
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Carries the typed text to enviaTema on its own thread.
	 */
	private class EnviaTema extends Thread {
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};	
		private Forum2Activity vista;
		private String comentario;
		
		public EnviaTema(Forum2Activity vista, String comentario){
			this.vista = vista;
			this.comentario = comentario;
		}
		@Override
		public void run() {
			vista.enviaTema(comentario);
			
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Posts key, email and the text as a UTF-8 form. The reply must be a JSON object for the new
	 * topic, which is saved like downloaded topics but with zero counts and no titulo, imagen, url
	 * or leida; fecha fills both fecha and fecha_modificacion, which sets its sort position.
	 */
	public void enviaTema(String comentario){
        HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost (getResources().getString(R.string.creartema_url));
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("key", ConfigData.get("user_key")));
		pairs.add(new BasicNameValuePair("email", ConfigData.get("user_email")));
		pairs.add(new BasicNameValuePair("comentario", comentario));
		
		try{
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = client.execute(post);
			String respuesta = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.e("temas", "respuesta: " + respuesta);
			
			JSONObject json_noticia = new JSONObject(respuesta);
			Persistent noticia = new Persistent("enlace");
			noticia.setInt("id", json_noticia.getInt("id"));
			noticia.setInt("recomendaciones", 0);
			noticia.setInt("comentarios", 0);
			noticia.set("descripcion", json_noticia.getString("descripcion"));
			noticia.set("fecha_modificacion", json_noticia.getString("fecha"));
			noticia.set("fecha", json_noticia.getString("fecha"));
			noticia.setInt("usuario", json_noticia.getInt("usuario"));
			noticia.set("imagen_usuario", json_noticia.getString("imagen_usuario"));
			noticia.set("nombre_usuario", json_noticia.getString("nombre_usuario"));	
			noticia.set("idioma", getResources().getString(R.string.language));
			noticia.save();
			
			// Recorded only after the reply is parsed and saved, so a failed post does not start
			// the 30-minute wait.
			ConfigData.set("ultimaNoticia", "" + (new Date().getTime()));
		}catch(Exception e){
			e.printStackTrace();
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(Forum2Activity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		// Runs after both success and failure, so the progress dialog is dismissed in either case.
		runOnUiThread(new Runnable(){
			public void run(){
				closeDialog();
			}
		});
	}
	
	/**
	 * Does the same refresh as showList and then dismisses the dialog, which must already be set
	 * by the submit handler.
	 */
	public void closeDialog(){
		Persistent enlaces = new Persistent("enlace");
		nodos = enlaces.getWhere("enlace is null and (url is null or url=\"\") and idioma=\"" + getResources().getString(R.string.language) + "\"", "fecha_modificacion desc");
		adapter.clear();
		adapter.addAll(nodos);
		adapter.notifyDataSetChanged();
		dialog.dismiss();
	}
	
	/**
	 * Runs loadList off the UI thread.
	 */
	private class Actualiza extends Thread {
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};	
		private Forum2Activity vista;
		
		public Actualiza(Forum2Activity vista){
			this.vista = vista;
		}

		@Override
		public void run() {
			vista.loadList();
			handler.sendEmptyMessage(0);
		}
	}
}
