/*
 * Renders an HTML string resource in a TextView built in code; LinkMovementMethod is what makes
 * its links respond to taps.
 */
package com.velrotro.japanesephrasebook;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * The developer's other projects, with live links.
 */
public class IdeasActivity extends DefaultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(Html.fromHtml(getResources().getString(R.string.other_projects_text)));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		setContentView(text);
	}
}
