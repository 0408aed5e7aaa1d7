/*
 * Binds a list of Persistent records to rows of two layouts and lets the user vote on a record
 * from its row. A record whose url is missing or empty is drawn as a comment row with author and
 * avatar; any other record is drawn as a link row whose image opens the url in a browser. Tapping
 * the count starts a VotaEnlace thread, which calls votaNoticia off the UI thread to post the vote
 * and save the server's answer into that same record object. It then redraws the list on the UI
 * thread and dismisses the shared progress dialog.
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
import android.text.Html;
import android.util.Log;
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

class NoticiaComentariosListAdapter extends ArrayAdapter<Persistent> {
	private Activity context;
    /**
     * Read by getCount, getItemViewType, getView and by the click listeners at tap time; setItems
     * can swap it for another list.
     */
    List<Persistent> items;
    private ImageLoader imgLoader; 
    /**
     * Shared between the click listener that opens it on the UI thread and the VotaEnlace handler
     * that closes it, so it holds only the latest dialog shown.
     */
    private ProgressDialog dialog;

    // Row view types
    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_NEW = 1;
    // Number of row view types
    private static final int TYPE_MAX_COUNT = TYPE_NEW + 1;
    
    /**
     * Once setItems sets this it is never reset, so from then on every getView call inflates a new
     * row and ignores convertView.
     */
    private boolean refresh = false;

    public NoticiaComentariosListAdapter(Activity context, int textViewResourceId, List<Persistent> items) {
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
    	// Example: url null or "" gives TYPE_COMMENT, and any non-empty url gives TYPE_NEW;
    	// getViewTypeCount returns 2 so the list keeps recycled rows of each layout apart.
    	return (item.get("url")==null||item.get("url").equals("")) ? TYPE_COMMENT : TYPE_NEW;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Persistent item = items.get(position);
        View v = convertView;
        int type = getItemViewType(position);
        // A recycled row is reused only while refresh is false; the list recycles per view type,
        // so a non-null convertView already has the layout for this type.
        if (v == null||refresh) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type){
            case TYPE_COMMENT:
            	v = vi.inflate(R.layout.news_comment_list_item, null);	            
            	break;
            case TYPE_NEW:
            	v = vi.inflate(R.layout.main_new_comment_list_item, null);
	            break;
            }
        } 
       	// Read before the switch so comment rows show it as stored while link rows trim it below;
       	// both kinds are rendered through Html.fromHtml at the end.
       	String descripcion = item.get("descripcion");
       	((TextView)v.findViewById(R.id.fecha)).setText(item.get("fecha"));
        ((TextView)v.findViewById(R.id.num_recomendaciones)).setText(item.get("recomendaciones")+" ");
        View recomendar_button = v.findViewById(R.id.num_recomendaciones);
        // The position is stored on the view and read back at click time, so a recycled row votes
        // for the record it was last bound to.
        recomendar_button.setTag(position);
        recomendar_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final int position_tag = (Integer)arg0.getTag();
				Persistent item = items.get(position_tag);
				// When ConfigData has no user_key the tap opens LoginActivity and no vote is sent.
				if(ConfigData.get("user_key")!=null){
			    	// Indeterminate and not cancelable, so it stays up until the VotaEnlace
			    	// handler dismisses it.
			    	dialog = ProgressDialog.show(context, "", context.getResources().getText(R.string.updating_content), true, false);
		            // The item passed is the same object held in items, so the fields votaNoticia
		            // updates show up once the list redraws.
		            VotaEnlace actualiza = new VotaEnlace(NoticiaComentariosListAdapter.this,item);
					actualiza.start();
				}else{
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
				}				
			}
		});
        // Any value other than 1 shows the no_voto icon.
        if(item.getInt("votada")==1)
        	((TextView)v.findViewById(R.id.num_recomendaciones)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.voto , 0);
        else
        	((TextView)v.findViewById(R.id.num_recomendaciones)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.no_voto , 0);
        		
        switch (type){
        case TYPE_COMMENT:
        	((TextView)v.findViewById(R.id.author)).setText(item.get("nombre_usuario"));  
        	imgLoader.DisplayImage(item.get("imagen_usuario"), (ImageView)v.findViewById(R.id.imagen), R.drawable.avatar);
        	break;
        case TYPE_NEW:
	        imgLoader.DisplayImage(item.get("imagen"), (ImageView)v.findViewById(R.id.image), R.drawable.loading_big);
	        ((TextView)v.findViewById(R.id.titulo)).setText(Html.fromHtml(item.get("titulo")));
		    // Link rows drop as many leading characters as the title has, then trim and strip line
		    // breaks. Example: titulo "Hi" and descripcion "Hi\n there" give "there". A descripcion
		    // no longer than titulo gives "".
		    descripcion = descripcion.substring(Math.min(item.get("titulo").length(), descripcion.length())).trim().replace("\n", "").replace("\r", "");
		    View link_area = v.findViewById(R.id.image);
		    link_area.setTag(position);
		    link_area.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					int position_tag = (Integer)arg0.getTag();
					Persistent item = items.get(position_tag);   	
          		
					try {
        				// Failures to start the viewer, such as no app for the Uri, are printed
        				// and the tap does nothing else.
        				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url")));
        				context.startActivity(browserIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	        break;
        }
        ((TextView)v.findViewById(R.id.descripcion)).setText(Html.fromHtml(descripcion));
        return v;
    }

  
    /**
     * Called on the VotaEnlace thread because it blocks on network I/O. Example: a reply of
     * {"votada":1,"recomendaciones":5} sets both fields on enlace and saves it, so the redraw
     * shows "5 " with the voto icon.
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
    	    Log.d("test","json.getInt(\"votada\"): "+json.getInt("votada"));
    	    Log.d("test","json.getInt(\"recomendaciones\"): "+json.getInt("recomendaciones"));
    	    enlace.setInt("votada", json.getInt("votada"));
    	    enlace.setInt("recomendaciones",json.getInt("recomendaciones"));    	    
    	    enlace.save();
		} catch (Exception e) {
			// Any network or JSON failure lands here; enlace keeps its old values and is not
			// saved, but the connection shutdown and redraw below still run.
			e.printStackTrace();
		}  
		httpClient.getConnectionManager().shutdown();
		// notifyDataSetChanged has to run on the UI thread, so it is posted there rather than
		// called from this worker.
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
         * Created as a field while VotaEnlace is constructed inside onClick on the UI thread, so
         * it binds to that thread's looper and dismiss runs there.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
            	dialog.dismiss();
            }

        };
        private NoticiaComentariosListAdapter vista;
        private Persistent item;       
        public VotaEnlace(NoticiaComentariosListAdapter vista, Persistent item) {        	
            this.vista = vista;
            this.item = item;
        }

        public void run() {
        	vista.votaNoticia(item);
            // Sent only after votaNoticia returns, so the dialog closes whether or not the vote
            // succeeded.
            handler.sendEmptyMessage(0);
        }
    }
}
