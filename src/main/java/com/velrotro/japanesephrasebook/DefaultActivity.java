package com.velrotro.japanesephrasebook;

import android.app.Activity;

/**
 * Base of the app's plain screens.
 */
public class DefaultActivity extends Activity {
}
