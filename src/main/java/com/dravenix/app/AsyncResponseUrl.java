/*
 * Callback that MyAsyncTaskUrl calls on the main thread with an answer's body.
 */
package com.dravenix.app;

public interface AsyncResponseUrl {
    void processFinish(String output);
}
