/*
 * Receives tracing outcomes: onResult gets true on failure, false on success, and does nothing by
 * default.
 */
package com.obnolix.view;

public class DrawResultListener {
    public void onResult(boolean error) { }
}
