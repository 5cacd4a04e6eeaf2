/*
 * Subclasses supply doInBackground; AsyncTask then passes its TaskResult to onPostExecute on the
 * main thread, which forwards it to the callback fixed at construction.
 */
package com.tellalin.app.pokktsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.app.pokktsdk.callbacks.TaskCallback;
import com.tellalin.app.pokktsdk.model.TaskResult;

/**
 * Work off the main thread whose result goes to a callback on the main thread.
 */
public abstract class TellalinTask<P> extends AsyncTask<P, Void, TaskResult> {

    protected Context context;

    private final TaskCallback callback;

    protected TellalinTask(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
