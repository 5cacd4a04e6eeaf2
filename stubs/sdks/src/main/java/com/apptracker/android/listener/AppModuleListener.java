/*
 * Stand-in for the Leadbolt (AppTracker) SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session without an API key gets no fill.
 */
package com.apptracker.android.listener;

public interface AppModuleListener {

    void onMediaFinished(boolean completed);

    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleClicked(String placement);

    void onModuleClosed(String placement);

    void onModuleFailed(String placement, String error, boolean isCache);
}
