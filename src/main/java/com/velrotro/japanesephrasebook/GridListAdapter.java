/*
 * Lays out menu entries as a grid inside a ListView: each list row holds numCols cells, one column
 * per 100dp of screen width. Items are split into two sections at posSeccion, set through
 * addSeccion. The second section starts on a fresh row that also shows the textSeccion header, and
 * empty cells at the end of a section are hidden but keep their space. Items with an id take their
 * label and icon from resources named after that id and open a Section screen. Other items are
 * identified by their titulo string resource, which decides both the unread badge and the screen
 * ItemListener launches.
 */
package com.velrotro.japanesephrasebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.List;

class GridListAdapter extends ArrayAdapter<Persistent> {

	private ListView grid;
	private List<Persistent> items;
	private Context context;
	/**
	 * Number of items in the first section, held as a double so the divisions below are not
	 * integer division. It defaults to 0, putting every item in one section with the header on row
	 * 0.
	 */
	private double posSeccion;
	private int textSeccion;
	private boolean refresh = false;
	private int numCols = 1;
	public LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	public double nColumns;
	public int resto;
	
	public GridListAdapter(Context context, ListView grid, int textViewResourceId, List<Persistent> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.grid = grid;
		this.items = items;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Una columna por cada 100dp de ancho de pantalla
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics); 
		// Example: a 1080 px wide screen at density 3.0 gives floor(1080 / 300) = 3 columns.
		numCols = (int) Math.floor(getWidth(display) / (metrics.density * 100));
	}
	
	@SuppressLint("NewApi")
	private int getWidth(Display display){
		int x;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		try{
			Display.class.getMethod("getSize", new Class[] {Point.class});
			Point size = new Point();
			display.getSize(size);
			x = size.x;
		}
		catch(NoSuchMethodException e){
			x = wm.getDefaultDisplay().getWidth();
		}
		return x;
	}
	
	public void addSeccion(int pos, int text){
		this.posSeccion = pos;
		this.textSeccion = text;
	}

	public void setItems(List<Persistent> items){
		this.items = items;
		this.refresh = true;
	}
	
	@Override
	public int getCount() {
		// Rows for the first section plus rows for the second, each rounded up. Example: 7 items,
		// posSeccion 4, 3 columns gives ceil(4/3) = 2 plus ceil(3/3) = 1, so 3 rows.
		return (int) (Math.ceil(posSeccion / numCols) + Math.ceil((items.size() - posSeccion) / numCols));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null || refresh) {
			// Si la celda está vacía, la rellenamos.
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_item, grid, false);
		}

		LinearLayout vRow = (LinearLayout)v.findViewById(R.id.row);
		// Cells are rebuilt on every call, so a reused row is emptied first.
		vRow.removeAllViews();
		// Only the first row of the second section shows the header.
		if(position == Math.ceil(posSeccion / numCols)){
			v.findViewById(R.id.text).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.text)).setText(textSeccion);
		}
		else{
			v.findViewById(R.id.text).setVisibility(View.GONE);
		}

    	// Slot indexes for this row run from numCols*position up to, but not including,
    	// numCols*(position+1).
    	for(int i=numCols*position; i<numCols*(position + 1); i++){
    		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vCell = vi.inflate(R.layout.grid_item, grid, false);
    		
    		int item_pos = -1;
    		// Slots used by the first section including its padding. With 4 items and 3 columns
    		// this is 6: slots 0 to 3 map to items 0 to 3, slots 4 and 5 stay blank, and slot 6
    		// maps to item 4.
    		int num_casillas_primera_seccion = ((int) Math.ceil(posSeccion / numCols)) * numCols;
    		if(i < posSeccion){
    			item_pos = i;
    		}
    		else if(i >= num_casillas_primera_seccion && i - num_casillas_primera_seccion < items.size() - posSeccion){
    			item_pos = i - num_casillas_primera_seccion + (int) posSeccion;
    		}
    		
    		if(item_pos >= 0){
	    		Persistent item = items.get(item_pos);
	    		// Items with an id use the string "apartado" plus the id and the drawable "i" plus
	    		// icono, looked up by name.
	    		if(item.get("id") != null) {
					vCell.findViewById(R.id.novedades).setVisibility(View.GONE);
	    			
	    			((TextView) vCell.findViewById(R.id.toptext)).setText(context.getResources().getIdentifier("apartado" + item.get("id"), "string", context.getPackageName()));
	    			((ImageView) vCell.findViewById(R.id.icon)).setImageResource(context.getResources().getIdentifier("i" + item.get("icono"), "drawable", context.getPackageName()));
	
	    		}
	    		else {
	    			int tag = item.getInt("titulo");
	        		if(tag == R.string.forum){
	    				// Counts unread local topics in this language with the same topic filter
	    				// as the forum screen, capped at 6.
	    				Integer numNoticias = Persistent.getIntValue("count(*)", "enlace", "enlace is null and (leida is null or leida!=1) and (url=\"\" or url is null) and idioma=\"" + context.getResources().getString(R.string.language) + "\"");
	    				if(numNoticias>6)
	    					numNoticias=6;
	    				if(numNoticias>0){
	    					vCell.findViewById(R.id.novedades).setVisibility(View.VISIBLE);
	    					((TextView) vCell.findViewById(R.id.novedades)).setText("" + numNoticias);
	    				}
	        		}
	        		else if(tag == R.string.menu_news){
	    				// Counts unread rows that have a non-empty url in this language, capped at
	    				// 3.
	    				Integer numNoticias = Persistent.getIntValue("count(*)", "enlace", "enlace is null and (leida is null or leida!=1) and url!=\"\" and idioma=\"" + context.getResources().getString(R.string.language) + "\"");
	    				if(numNoticias>3)
	    					numNoticias=3;
	    				if(numNoticias>0){
	    					vCell.findViewById(R.id.novedades).setVisibility(View.VISIBLE);
	    					((TextView) vCell.findViewById(R.id.novedades)).setText("" + numNoticias);
	    				}
	        		}
	    			else
	    				vCell.findViewById(R.id.novedades).setVisibility(View.GONE);
	    			
	        		((TextView) vCell.findViewById(R.id.toptext)).setText(item.getInt("titulo"));
	    			((ImageView) vCell.findViewById(R.id.icon)).setImageResource(item.getInt("icono"));
	    		}
	    		// Each visible cell gets its own listener holding that cell's item.
	    		vCell.setOnClickListener(new ItemListener(context, item));
    		}
    		else{
    			// INVISIBLE rather than GONE keeps the slot's space, so cells in a partly filled
    			// row keep the same width.
    			vCell.setVisibility(View.INVISIBLE);
    		}
    		// The shared params give each cell weight 1, splitting the row evenly.
    		vCell.setLayoutParams(marginParams);
    		vRow.addView(vCell);
    	}

		return v;
	}

	public void onClikItem(int position){
	}

	class ItemListener implements View.OnClickListener {
        private Persistent item;
    	private Context context;
        public ItemListener(Context context, Persistent item) {
            this.item = item;
            this.context = context;
        }
        
        @Override
        public void onClick(View arg0) {
        	// Items with an id open Section with that id as the apartado extra; the others are
        	// dispatched on their titulo resource, and an unmatched titulo does nothing.
        	int tag = item.getInt("titulo");
    		if(item.get("id") != null) {
    			Intent intent = new Intent(context, Section.class);
    			intent.putExtra("apartado", item.get("id"));
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.vocabulary_anime){
    			// Anime List
    	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getResources().getString(R.string.vocabulary_anime_link)));
    			context.startActivity(browserIntent);
    		}
    		else if(tag == R.string.custom_lists){
    			// Custom lists
    			Intent intent = new Intent(context, CustomListsActivity.class);
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.search){
    			Intent intent = new Intent(context, SearchActivity.class);
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.menu_news){
    			Intent intent = new Intent(context, NoticiasActivity.class);
    			context.startActivity(intent);
    			Log.d("call", "call news");
    		}
    		else if(tag == R.string.forum){
    			Intent intent = new Intent(context, Forum2Activity.class);
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.developer_blog){
    			Intent intent = new Intent(context, DeveloperActivity.class);
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.title_activity_theory){
    			Intent intent = new Intent(context, TheoryActivity.class);
    			context.startActivity(intent);
    		}
    		else if(tag == R.string.send_us_feedback){
    			// Send e-mail
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    			// Opens a chooser for an email with a fixed recipient and subject.
    			emailIntent.setType("text/html"); 
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"}); 
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedbak for Japanese Easy Learn Phrasebook");  
    			context.startActivity(Intent.createChooser(emailIntent, "Email:")); 
    		}
    		else if(tag == R.string.upgrade_to_full){   		
    			String full_app_url = "";
				try {
					// Read from the application meta-data; if the package lookup fails it stays
					// empty and the store link carries an empty id.
					full_app_url = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("full_app_url");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
    			// Upgrade to pro version
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + full_app_url));
				context.startActivity(browserIntent);
    		}
    		else if(tag == R.string.rate_app){
    			// Rate app
    	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    			context.startActivity(browserIntent);
    		}
    		else if(tag == R.string.learning_assistant2){
    			// Exercises and tests
    			Intent intent = new Intent(context, ExercisesActivity.class);
    			context.startActivity(intent);
    		}
			else if(tag == R.string.config){
    			// Config
    			Intent intent = new Intent(context, ConfigActivity.class);
    			context.startActivity(intent);
			}
			else if(tag == R.string.menu_old_tools){
				// Old phrases tools
				Intent intent = new Intent(context, OldToolsActivity.class);
				context.startActivity(intent);
			}
        }
   }
}
