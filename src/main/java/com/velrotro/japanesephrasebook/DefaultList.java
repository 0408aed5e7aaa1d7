package com.velrotro.japanesephrasebook;

import android.app.ListActivity;

/**
 * Base of the app's list screens.
 */
public class DefaultList extends ListActivity {
}
