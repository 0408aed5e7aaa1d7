/*
 * Binds topic rows to forum_topic_list_item views, showing a shortened plain-text description, the
 * date, the author name and an avatar. getView and getCount read the adapter's own items list,
 * which setItems can replace; a non-empty imagen_usuario is loaded through ImageLoader, otherwise
 * the default avatar drawable is set.
 */
package com.velrotro.japanesephrasebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.images.ImageLoader;
import com.obnolix.learnexperiment.model.Persistent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

class ForumListAdapter extends ArrayAdapter<Persistent> {

	List<Persistent> items;
	private Context context;
	/**
	 * Once setItems has been called, every getView inflates a new view instead of reusing
	 * convertView.
	 */
	private boolean refresh = false;
	private ImageLoader imgLoader;
	
	public ForumListAdapter(Context context, int textViewResourceId, List<Persistent> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		
		// Image loader
		imgLoader = new ImageLoader(context);
		}

	/**
	 * Replaces the list and forces fresh inflation from then on; it does not notify the view, so
	 * the caller must call notifyDataSetChanged.
	 */
	public void setItems(List<Persistent> items){
		this.items = items;
		this.refresh = true;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		Persistent item = items.get(position);
		
		if (v == null || refresh) {
			// Si la celda está vacía, la rellenamos.
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.forum_topic_list_item, null);
		}
		
		// Descripción
		String descripcion = item.get("descripcion").replaceAll("<(.*?)\\>"," ").replaceAll("<(.*?)\\\n"," ").replaceFirst("(.*?)\\>", " ").replaceAll("&nbsp;"," ").replaceAll("&amp;","&");
		if(descripcion.length() > 200)
			descripcion = descripcion.substring(0,200) + "...";
		((TextView) v.findViewById(R.id.descripcion)).setText(descripcion);
		
		// Fecha
		((TextView) v.findViewById(R.id.fecha)).setText(item.get("fecha"));

		
		// Autor
		((TextView) v.findViewById(R.id.author)).setText(item.get("nombre_usuario"));

		// Icono mini del autor
		if(item.get("imagen_usuario")!=null && !item.get("imagen_usuario").equals("")){
			// The avatar drawable doubles as the placeholder while the image loads.
			imgLoader.DisplayImage(item.get("imagen_usuario"),((ImageView) v.findViewById(R.id.imagen)), R.drawable.avatar);
		}
		else{
			((ImageView) v.findViewById(R.id.imagen)).setImageResource(R.drawable.avatar);
		}
		
		return v;
	}
	
	/**
	 * Downloads a bitmap from the first argument's URL in the background and sets it on the view
	 * only when decoding produced an image; any failure leaves the view unchanged.
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
	    Context context;
	    ImageView imageView;

	    public LoadImageTask(Context c, ImageView iv){
	        context = c;
	        imageView = iv;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... args) {
	        Bitmap bitmap = null;
	        
	        try {
				URL aURL = new URL(args[0]);
				URLConnection conn = aURL.openConnection();
				conn.setUseCaches(true);
	        	InputStream content = (InputStream)conn.getContent();
	        	bitmap = BitmapFactory.decodeStream(content);
	        	content.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap image) {

	        if(image != null){
	            imageView.setImageBitmap(image);

	        }
	    }
	}
}
