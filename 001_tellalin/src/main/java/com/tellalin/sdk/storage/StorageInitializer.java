/*
 * Loads the UserProfile singleton's stored state from the given context; call it before that
 * profile is read.
 */
package com.tellalin.sdk.storage;

import android.content.Context;

import com.tellalin.sdk.models.UserProfile;

public final class StorageInitializer {

    /**
     * Loads what the SDK keeps across restarts and reads without a context.
     */
    public static void init(Context context) {
        UserProfile.getInstance().load(context);
    }
}
