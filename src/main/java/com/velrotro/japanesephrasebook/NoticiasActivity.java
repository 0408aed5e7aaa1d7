/*
 * Shows cached link records for the app's language in a list, newest fecha first, and refreshes
 * them from a web service. onCreate marks the cached rows read, builds the adapter over an empty
 * list, fills it from the database with showList, then starts an Actualiza thread. That thread
 * runs loadList, which asks the server only for records changed after the newest stored
 * fecha_modificacion and saves each one. It then posts showList back to the UI thread so the list
 * shows the merged result.
 */
package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnolix.learnexperiment.model.Persistent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class NoticiasActivity extends ListActivity {
	private List<Persistent> nodos;	
	private NoticiasListAdapter adapter ;
    static final int ADD_SUGGESTION_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticias);	
		Persistent enlaces = new Persistent("enlace");
		ContentValues cv = new ContentValues();
		cv.put("leida", 1);
		// Every cached link row for this language gets leida set to 1; the filter keeps rows with
		// no enlace, a non-empty url and idioma equal to the language resource.
		enlaces.update(cv,"enlace is null and (url is not null and url!=\"\") and idioma=\""+ getResources().getString(R.string.language)+"\"");
		nodos = enlaces.getWhere("enlace is null and (url is not null and url!=\"\") and idioma=\""+ getResources().getString(R.string.language)+"\"","fecha desc");
		Log.d("noticias","nodos.size(): "+nodos.size());
        // The adapter is built over this empty list, and showList below fills it through the
        // adapter.
        nodos = new ArrayList<Persistent>();
        adapter = new NoticiasListAdapter(this,R.layout.news_comment_list_item, nodos);   
        setListAdapter(adapter);  
	    showList();  		
	    Actualiza actualiza = new Actualiza(this);
		actualiza.start();
	}
	
	public void loadList(){ 
		StringBuilder builder = new StringBuilder(); 
		HttpClient client = new DefaultHttpClient(); 
		List<NameValuePair> params = new ArrayList<NameValuePair>();        
		HttpGet httpGet = null;
		// Newest modification time among the stored rows; with no stored rows it is null, no fecha
		// parameter is sent, and the request URL ends in a bare "?".
		String fecha = Persistent.getValue("max(fecha_modificacion)","enlace","enlace is null and (url is not null and url!=\"\") and idioma=\""+ getResources().getString(R.string.language)+"\"",this);
		if(fecha!=null)
			params.add(new BasicNameValuePair("fecha", fecha)); 		
		Log.d("url","url: "+getResources().getString(R.string.getnews_url)+"?"+URLEncodedUtils.format(params, "utf-8"));
		httpGet = new HttpGet(getResources().getString(R.string.getnews_url)+"?"+URLEncodedUtils.format(params, "utf-8")); 
		try{ 
			HttpResponse response = client.execute(httpGet); 
			StatusLine statusLine = response.getStatusLine(); 
			int statusCode = statusLine.getStatusCode(); 
			// Only a 200 body is read; any other status leaves builder empty, so the JSONArray
			// parse below throws and nothing is saved.
			if(statusCode == 200){ 
				HttpEntity entity = response.getEntity(); 
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content)); 
				String line; 
				// readLine drops line breaks, so the lines are joined into one string, which the
				// JSON parser does not need.
				while((line = reader.readLine()) != null){ 
					builder.append(line); 
				} 
				reader.close();
			} 
		}catch(ClientProtocolException e){ 
			e.printStackTrace(); 
		}catch(IOException e){ 
			e.printStackTrace(); 
		} 
		client.getConnectionManager().shutdown();
		Log.d("comentarios","builder.toString(): "+builder.toString());
		try {
			// org.json getInt and getString throw when a key is missing or of the wrong type,
			// which ends the loop; records saved before that element stay saved.
			JSONArray json = new JSONArray(builder.toString());
			for(int i=0; i<json.length(); i++){
				Log.d("comentarios","json.getJSONObject(i).getInt(\"id\"): "+json.getJSONObject(i).getInt("id"));
				Log.d("comentarios","json.getJSONObject(i).getInt(\"comentarios\"): "+json.getJSONObject(i).getInt("comentarios"));
				Persistent noticia = new Persistent("enlace");
				noticia.setInt("id", json.getJSONObject(i).getInt("id"));  
				noticia.setInt("comentarios", json.getJSONObject(i).getInt("comentarios"));
				noticia.setInt("recomendaciones", json.getJSONObject(i).getInt("recomendaciones"));
				noticia.set("titulo", json.getJSONObject(i).getString("titulo"));
				noticia.set("descripcion", json.getJSONObject(i).getString("descripcion"));
				noticia.set("imagen", json.getJSONObject(i).getString("imagen"));
				noticia.set("url", json.getJSONObject(i).getString("url"));
				// idioma and leida are set locally rather than from the reply, so saved records
				// match the showList filter for this language and count as read.
				noticia.set("idioma", getResources().getString(R.string.language));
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
		// loadList runs on the Actualiza thread, so the adapter is touched only through this post
		// to the UI thread, which runs even when the download or parse failed.
		runOnUiThread(new Runnable() {
        	public void run() {		
				showList();
        	}
		});
	}

	/**
	 * Must run on the UI thread since it changes the adapter. nodos gets a new list here, but the
	 * adapter keeps the list it was built with; clear and addAll edit that list, which is also the
	 * adapter's items, so getCount sees the new rows.
	 */
	public void showList(){
		Persistent enlaces = new Persistent("enlace");
		nodos = enlaces.getWhere("enlace is null and (url is not null and url!=\"\") and idioma=\""+ getResources().getString(R.string.language)+"\"","fecha desc");
		adapter.clear();
		adapter.addAll(nodos);		
		adapter.notifyDataSetChanged();	    
	}    

    private class Actualiza extends Thread {

        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {            	
            }

        };
        private NoticiasActivity vista;
        
        public Actualiza(NoticiasActivity vista) {        	
            this.vista = vista;
        }

        public void run() {  	
        	vista.loadList();
            // handleMessage is empty, so this message has no effect; the list refresh is posted by
            // loadList itself.
            handler.sendEmptyMessage(0);
        }
    }		  
}
