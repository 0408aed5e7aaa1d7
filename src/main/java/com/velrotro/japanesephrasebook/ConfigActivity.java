/*
 * Shows the preference screen inflated from R.xml.preferences; PreferenceActivity stores each
 * change in the default shared preferences.
 */
package com.velrotro.japanesephrasebook;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings read by the lists, the exercises and DrawView.
 */
public class ConfigActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
