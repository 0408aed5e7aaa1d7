/*
 * Shows a grid of six image tiles and routes each tap to a destination by its position. onCreate
 * builds an ImageAdapter from two parallel arrays of string and drawable resources, then attaches
 * a click listener. The listener's position branches must follow the same order as those arrays:
 * position 0 opens a URL from resources, and positions 1 to 5 each start another screen of the
 * app.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

public class OldToolsActivity extends Activity {
    GridView grid;
    
    /**
     * Tile labels; index i pairs with imageId[i] and with the branch for position i in the click
     * listener, so reordering one array means reordering the other and the branches too.
     */
    int[] tags = { R.string.visit_facebook,
			R.string.other_projects,  R.string.suggestions, R.string.learning_assistant,
			R.string.forum,  R.string.about_us};
    
    int[] imageId = {
            R.drawable.facebook_icon,
            R.drawable.ideas_icon,
            R.drawable.sugerencias_icon,
            R.drawable.asistente_icon,
            R.drawable.forum_icon,
            R.drawable.velrotro_icon,
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_tools);
        ImageAdapter adapter = new ImageAdapter(this, tags, imageId);
        grid=(GridView) findViewById(R.id.gridView);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                	// Position 0 hands the URL in the facebook_link string to whatever app handles
                	// ACTION_VIEW, rather than opening a screen of this app.
                	if (position == 0) {
        				Intent browserIntent =
        						new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.facebook_link)));
        				startActivity(browserIntent);
        			} else if (position == 1) {
						Intent intent = new Intent(view.getContext(), IdeasActivity.class);
						startActivity(intent);			
        			} else if (position == 2) {
        				Intent intent = new Intent(view.getContext(), SuggestionsActivity.class);
						startActivity(intent);			
        			} else if (position == 3) {
	      				Intent intent = new Intent(view.getContext(), AssistantActivity.class);
	    				startActivity(intent);			
    			} else if (position == 4) {
      				Intent intent = new Intent(view.getContext(), Forum2Activity.class);
    				startActivity(intent);			
			} else if (position == 5) {
   				Intent intent = new Intent(view.getContext(), DeveloperActivity.class);
				startActivity(intent);			
                }
            }
        });
	}

	
}
