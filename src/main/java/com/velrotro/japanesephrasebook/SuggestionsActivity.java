/*
 * Lists the suggestions for the app's language and opens one in SuggestionActivity when tapped.
 * onCreate shows a progress dialog and starts Actualiza, whose thread runs loadList. loadList does
 * an HTTP GET, parses a JSON array into nodos and posts showList to the UI thread, after which a
 * Handler dismisses the dialog. The options menu opens AddSuggestionActivity for a result, and a
 * successful result is inserted at the top of the list without a reload.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsActivity extends ListActivity {
	/**
	 * Request code matched in onActivityResult.
	 */
	static final int ADD_SUGGESTION_REQUEST = 1;
	private ProgressDialog dialog;
	/**
	 * Rows shown in the list; row clicks read from it by position.
	 */
	private List<JSONObject> nodos = new ArrayList<JSONObject>();
	/**
	 * Assigned only when showList runs.
	 */
	private SuggestionsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestions);
	    		
		// Cannot be cancelled; Actualiza's Handler dismisses it after the load finishes.
		dialog = ProgressDialog.show(SuggestionsActivity.this, 
									 "",
									 getResources().getText(R.string.updating_content),
									 true,
									 false);
		
		// Cargamos las sugerencias mediante el web service
		Actualiza updateThread = new Actualiza(this);
		updateThread.start();
	}
	
	public void loadList() {
		StringBuilder builder = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		// The path ends with the language string resource, so each localized build fetches its own
		// list.
		HttpGet get = new HttpGet("http://phrasebook.example/developer2/phrasebook/app_movil/sugerencias/lista/"+getResources().getString(R.string.language));

		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status leaves the builder empty; parsing then fails and nodos stays as it
			// was.
			if (statusCode == 200) {
				
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader
						(new InputStreamReader(content));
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

		try {
			JSONArray json_array = new JSONArray(builder.toString());
			nodos = new ArrayList<JSONObject>();
			
			for (int i= 0; i<json_array.length(); i++)				
				nodos.add(json_array.getJSONObject(i));

		} catch (Exception e) {
			// Any exception, including a malformed body, is caught, and the list then shows
			// whatever nodos already held.
			e.printStackTrace();
		}
		
		
		// Posted before the Handler message, so the list is set before the dialog closes.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	showList();
		    }
		});
	}
	
	public void showList() {
		// SuggestionsListAdapter keeps nodos itself for getCount and getView, so changes made
		// through the adapter show up in nodos.
		adapter = new SuggestionsListAdapter(this, R.layout.suggestion_list_item, nodos);
		setListAdapter(adapter);
	}
	
	private class Actualiza extends Thread {
        private Handler handler;
		private SuggestionsActivity vista;
     
        public Actualiza(SuggestionsActivity vista) {
            this.vista = vista;
            // Created in the constructor on the UI thread, so dismiss runs there.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                	dialog.dismiss();
                }
            };
        }
     
        public void run() {
        	vista.loadList();
            handler.sendEmptyMessage(0);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.suggestions, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_add_suggestion:
	            Intent intent = new Intent(this, AddSuggestionActivity.class);
	            // Whatever AddSuggestionActivity returns is handled in onActivityResult.
	            startActivityForResult(intent,ADD_SUGGESTION_REQUEST);
	            
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, SuggestionActivity.class);
		
		try {
			// The suggestion's "id" is sent as "item", the extra that SuggestionActivity appends
			// to its service paths.
			intent.putExtra("item", nodos.get(position).getString("id"));
			intent.putExtra("title", nodos.get(position).getString("title"));
			intent.putExtra("description", nodos.get(position).getString("description"));
			intent.putExtra("votes", nodos.get(position).getString("votes"));			
		} catch (Exception e) {}

		// Starts even if a key was missing; the extras after the failing one are simply absent.
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) { 
	        case (ADD_SUGGESTION_REQUEST) : { 

	            // A cancelled or failed result adds nothing.
	            if (resultCode == Activity.RESULT_OK) {
	            	JSONObject sugerencia = new JSONObject();
	            	
	            	try {
	            		sugerencia.put("id",data.getStringExtra("id"));
	            		sugerencia.put("title",data.getStringExtra("title"));
	            		sugerencia.put("description",data.getStringExtra("description"));
	            		// A new suggestion starts with zero votes and zero comments, stored as
	            		// strings because the adapter reads them with getString.
	            		sugerencia.put("votes","0");
	            		sugerencia.put("comments","0");
						
		            	// Inserted at position 0 so it appears first; the insert goes into nodos,
		            	// which keeps positions in line with onListItemClick.
		            	adapter.insert(sugerencia,0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            } 

	            break;
	        } 
	    }
	} 
}
