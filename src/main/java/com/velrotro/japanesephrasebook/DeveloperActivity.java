/*
 * Shows a presentation screen for the developer. onCreate loads a string resource, replaces five
 * emoticon sequences with img tags, and renders the result with Html.fromHtml, using the activity
 * itself as the image getter. getDrawable turns each img source name into a drawable resource. Two
 * buttons either close the screen or open the exercises screen and close this one.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class DeveloperActivity extends Activity implements Html.ImageGetter {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer);

    	// Leemos la presentación desde los recursos de texto y sustituimos los emoticonos por imágenes
		String code = this.getResources().getString(R.string.developer_presentation4);
		// Each replacement covers the whole string, and none of the inserted tags contains another
		// emoticon sequence, so the order of these five calls does not change the result.
		code = code.replace(":3", "<img src = 'emoji_kawaii.png' >");
		code = code.replace(":(", "<img src = 'emoji_sad.png' >");
		code = code.replace(";)", "<img src = 'emoji_blink.png' >");
		code = code.replace(":D", "<img src = 'emoji_happy.png' >");
		code = code.replace(":P", "<img src = 'emoji_shame.png' >");

		// Mostramos el texto desde los recursos, incluyendo los iconos como html
		TextView message = (TextView) findViewById(R.id.dialog);
		// Passing this as the ImageGetter makes fromHtml call getDrawable once per img tag, with
		// the tag's src value.
		Spanned spanned = Html.fromHtml(code, this, null);
		message.setText(spanned);
		// Without LinkMovementMethod, link spans in the text would show but not respond to taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// Para cerrar esta activity
		findViewById(R.id.go_phrasebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Llama a la activity del asistente
		findViewById(R.id.assistant).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent irAsistente = new Intent(getApplicationContext(), ExercisesActivity.class);
				startActivity(irAsistente);
				// Finishing after starting ExercisesActivity removes this screen from the back
				// stack.
				finish();
			}
		});

	}
	
	
	// Método para sustituir los caracteres en los textos por imágenes
	@Override
    public Drawable getDrawable(String source) {
        int id = 0;
        if (source.equals("emoji_blink.png"))
        	id = R.drawable.emoji_blink;
        if (source.equals("emoji_happy.png"))
        	id = R.drawable.emoji_happy;
        if (source.equals("emoji_shame.png"))
        	id = R.drawable.emoji_shame;
        if (source.equals("emoji_kawaii.png"))
        	id = R.drawable.emoji_kawaii;
        if (source.equals("emoji_sad.png"))
        	id = R.drawable.emoji_sad;
        // The sources ideas_icon.png and facebook_icon.png are never produced by the replacements
        // in onCreate, so they can only come from img tags already present in the resource text.
        if (source.equals("ideas_icon.png"))
        	id = R.drawable.ideas_icon;
        if (source.equals("facebook_icon.png"))
        	id = R.drawable.facebook_icon;
        
        
        @SuppressWarnings("deprecation")
		LevelListDrawable d = new LevelListDrawable();
        Drawable empty = getResources().getDrawable(id);
        // A LevelListDrawable starts at level 0, so the single range 0..0 makes the loaded image
        // the one shown.
        d.addLevel(0, 0, empty);
        
        // The two icons are drawn at a fixed 100x100 size, while emoticons keep their intrinsic
        // size. Html lays out images by their bounds, so bounds must be set before returning.
        if (source.equals("ideas_icon.png") || source.equals("facebook_icon.png")) {
            d.setBounds(0, 0, 100, 100);
        } else {
	        d.setBounds(0, 0, empty.getIntrinsicWidth(),  empty.getIntrinsicHeight());
        }
        
        return d;
    }

}
