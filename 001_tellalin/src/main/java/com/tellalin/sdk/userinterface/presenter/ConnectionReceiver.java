/*
 * Forwards every broadcast it is registered for to MRAIDExtensionCallback.onConnectionChange
 * without reading the intent, so which broadcasts arrive depends on where it is registered.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionReceiver extends BroadcastReceiver {

    private final MRAIDExtensionCallback callback;

    public ConnectionReceiver(MRAIDExtensionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onConnectionChange();
    }
}
