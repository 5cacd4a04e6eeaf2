/*
 * Receives the TaskResult of a finished TellalinTask from its onPostExecute.
 */
package com.tellalin.app.pokktsdk.callbacks;

import com.tellalin.app.pokktsdk.model.TaskResult;

/**
 * Hears how a TellalinTask ended.
 */
public interface TaskCallback {

    void onResult(TaskResult result);
}
