/*
 * Callback for code that needs to know when background work has finished.
 */
package com.velrotro.japanesephrasebook;

public interface AsyncResponse {
    void processFinish();
}
