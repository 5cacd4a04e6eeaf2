/*
 * Callback shapes for asynchronous answers: one reports only a failure, the other adds a success
 * result.
 */
package com.tellalin.sdk;

/**
 * The answers an ad network gives AdManager.
 */
public interface Callbacks {

    interface WithOnlyFailure<F> {
        void onFailure(F error);
    }

    interface WithSuccessAndFailure<S, F> extends WithOnlyFailure<F> {
        void onSuccess(S result);
    }
}
