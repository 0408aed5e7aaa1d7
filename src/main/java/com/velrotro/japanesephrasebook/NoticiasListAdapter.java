/*
 * Binds Persistent records to list rows, choosing a forum-topic layout when url is missing or
 * empty and a news layout otherwise. Both row kinds show comment and recommendation counts, open
 * NoticiaActivity with the record id from the comments button, and vote from the recommend button.
 * Voting runs votaNoticia on a VotaEnlace thread, which posts the form to the server, saves the
 * returned vote state into the same record object, redraws on the UI thread and then dismisses the
 * shared progress dialog. Topic rows show a tag-stripped, shortened description; news rows open
 * their url in a browser.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.images.ImageLoader;
import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class NoticiasListAdapter extends ArrayAdapter<Persistent> {
	private Activity context;
    /**
     * Same list object given to the constructor until setItems replaces it; getCount and every
     * click listener read it.
     */
    List<Persistent> items;
    private ImageLoader imgLoader; 
    /**
     * Holds the most recent dialog opened by a vote tap; the VotaEnlace handler dismisses whatever
     * it holds when its thread finishes.
     */
    private ProgressDialog dialog;

    // Row view types
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_NEW = 1;
    // Number of row view types
    private static final int TYPE_MAX_COUNT = TYPE_NEW + 1;
    
    /**
     * Stays true once setItems runs, after which getView inflates a new row every time instead of
     * reusing convertView.
     */
    private boolean refresh = false;

    public NoticiasListAdapter(Activity context, int textViewResourceId, List<Persistent> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        imgLoader = new ImageLoader(context); 
    }
    
    public void setItems(List<Persistent> items){
    	this.items = items;
    	refresh = true;
    }

    @Override
    public int getCount() {
    	return items.size();
    }
    
    
    
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position){
    	Persistent item = items.get(position);
    	// Example: url null or "" gives TYPE_TOPIC and any other text gives TYPE_NEW; these two
    	// values match the 2 from getViewTypeCount, so recycled rows keep their layout.
    	return (item.get("url")==null||item.get("url").equals("")) ? TYPE_TOPIC : TYPE_NEW;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Persistent item = items.get(position);
        View v = convertView;
        int type = getItemViewType(position);
        // A null convertView or a set refresh flag leads to inflating the layout for this row's
        // type; otherwise the recycled row already has it.
        if (v == null||refresh) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type){
	        case TYPE_TOPIC:      	
	        	v = vi.inflate(R.layout.forum_topic_list_item, null);
	        	break;
	        case TYPE_NEW:
	        	v = vi.inflate(R.layout.noticia_list_item, null);
	        	break;
            }
        } 
		View comment_button = v.findViewById(R.id.comentarios);
        // Positions live in view tags so a recycled row's listeners act on the record it was last
        // bound to.
        comment_button.setTag(position);
        comment_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int position = (Integer)arg0.getTag();
				Intent intent;
				intent = new Intent(context, NoticiaActivity.class);
				// NoticiaActivity receives the record id as an int extra named item.
				intent.putExtra("item", items.get(position).getInt("id"));       
				context.startActivity(intent);	
			}
		});
       ((TextView)v.findViewById(R.id.num_comentarios)).setText(item.get("comentarios")+" ");
       ((TextView)v.findViewById(R.id.num_recomendaciones)).setText(item.get("recomendaciones")+" ");
       View recomendar_button = v.findViewById(R.id.recomendar);
       recomendar_button.setTag(position);
       recomendar_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int position = (Integer)arg0.getTag();
				Persistent item = items.get(position);
		    	// When ConfigData has no user_key no vote is sent and LoginActivity opens instead;
		    	// otherwise a non-cancelable progress dialog stays up until the vote thread ends.
		    	if(ConfigData.get("user_key")!=null){
			    	dialog = ProgressDialog.show(context, "", context.getResources().getText(R.string.updating_content), true, false);
		            VotaEnlace actualiza = new VotaEnlace(NoticiasListAdapter.this,item);
					actualiza.start();
		    	}else{
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
		    	}
			}
		});
       // Only votada 1 shows the voted icon; 0 or any other value shows no_voto.
       if(item.getInt("votada")==1)
       	((TextView)v.findViewById(R.id.num_recomendaciones)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.voto , 0);
       else
       	((TextView)v.findViewById(R.id.num_recomendaciones)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.no_voto , 0);
       switch (type){
        case TYPE_TOPIC:
        	// Example: "<p>Tom &amp; Ann</p>" becomes " Tom   Ann " after these steps. &amp; turns
        	// into a space, not "&".
        	String descripcion = item.get("descripcion").replaceAll("<(.*?)\\>", " ");//Removes all items in brackets
        	descripcion = descripcion.replaceAll("<(.*?)\\\n", " ");//Removes unclosed brackets up to a line break
        	descripcion = descripcion.replaceFirst("(.*?)\\>", " ");//Removes text up to the first remaining closing bracket
        	descripcion = descripcion.replaceAll("&nbsp;", " ");
        	descripcion = descripcion.replaceAll("&amp;", " ");
        	// Example: a 250-character result keeps its first 200 characters and gains "...", 203
        	// in all; 200 or fewer stay as they are.
        	if(descripcion.length()>200)
        		descripcion = descripcion.substring(0, 200)+"...";
        	TextView view_descripcion = (TextView)v.findViewById(R.id.descripcion);	        
        	view_descripcion.setText(descripcion);
        	view_descripcion.setTag(position);
        	// Tapping the description opens the same NoticiaActivity screen as the comments
        	// button.
        	view_descripcion.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				int position = (Integer)arg0.getTag();
    				Intent intent;
    				intent = new Intent(context, NoticiaActivity.class);
    				intent.putExtra("item", items.get(position).getInt("id"));       
    				context.startActivity(intent);	
    			}
    		});
        	((TextView)v.findViewById(R.id.fecha)).setText(item.get("fecha"));
	        ((TextView)v.findViewById(R.id.author)).setText(item.get("nombre_usuario"));
	        // The avatar is reset explicitly when there is no image url, so a recycled row does
	        // not keep the previous record's picture.
	        if (item.get("imagen_usuario") != null && !item.get("imagen_usuario").equals(""))
	        	imgLoader.DisplayImage(item.get("imagen_usuario"), (ImageView)v.findViewById(R.id.imagen), R.drawable.avatar);
	        else
	        	((ImageView)v.findViewById(R.id.imagen)).setImageResource(R.drawable.avatar);
	        break;
        case TYPE_NEW:
        	((TextView)v.findViewById(R.id.title)).setText(item.get("titulo"));
        	imgLoader.DisplayImage(item.get("imagen"), (ImageView)v.findViewById(R.id.image), R.drawable.loading_big);

	        View link_area = v.findViewById(R.id.link_area);
	        link_area.setTag(position);
	        link_area.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int position = (Integer)arg0.getTag();
					Persistent item = items.get(position);   	
	          		
					try {
        				// Exceptions from starting the viewer, such as no app for the Uri, are
        				// printed and otherwise ignored.
        				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url")));
        				context.startActivity(browserIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}			  							
				}
			});
	        break;
       	}
        return v;
    }
    
    /**
     * Called on the VotaEnlace thread because it blocks on the network. It sends the record id,
     * user key and email as form fields, and the reply's votada and recomendaciones overwrite the
     * record's values and are saved. Example: a reply of {"votada":1,"recomendaciones":8} makes
     * the row show "8 " with the voted icon after the redraw.
     */
    public void votaNoticia(Persistent enlace){
		HttpClient httpClient = new DefaultHttpClient();		
		HttpPost httpPost = new HttpPost(context.getResources().getString(R.string.votarnoticia_url));		     
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("enlace", enlace.get("id")));		
		nameValuePairs.add(new BasicNameValuePair("key", ConfigData.get("user_key")));	
		nameValuePairs.add(new BasicNameValuePair("email", ConfigData.get("user_email")));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
    	    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
    	    enlace.setInt("votada", json.getInt("votada"));
    	    enlace.setInt("recomendaciones",json.getInt("recomendaciones"));    	    
    	    enlace.save();
		} catch (Exception e) {
			// On any failure the record keeps its previous values and is not saved, yet the redraw
			// below still runs.
			e.printStackTrace();
		}  
		// notifyDataSetChanged is posted to the UI thread because this method runs on a worker.
		context.runOnUiThread(new Runnable() {
	          @Override
	          public void run() {
	          votoRecibido();
	          }
	    });		
	}
    
    public void votoRecibido(){
    	notifyDataSetChanged();
    }
    
    private class VotaEnlace extends Thread {

        /**
         * Built while VotaEnlace is constructed in onClick on the UI thread, so it uses that
         * thread's looper and dismisses the dialog there.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
            	dialog.dismiss();
            }

        };
        private NoticiasListAdapter vista;
        private Persistent item;       
        public VotaEnlace(NoticiasListAdapter vista, Persistent item) {        	
            this.vista = vista;
            this.item = item;
        }

        public void run() {
        	vista.votaNoticia(item);
            // Sent after votaNoticia returns, whether or not the vote worked, to close the dialog.
            handler.sendEmptyMessage(0);
        }
    }
}
