/*
 * Delivers a task's success or failure result, each with its own type.
 */
package com.tellalin.sdk.net;

public interface TaskCallback<S, F> {

    void onSuccess(S result);

    void onFailure(F error);
}
