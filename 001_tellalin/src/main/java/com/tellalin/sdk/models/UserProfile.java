/*
 * Process-wide singleton whose public fields mirror six keys of one preferences file. load copies
 * the stored values into the fields, using an empty string for any key not stored. save writes a
 * details object to the file but leaves the fields untouched, so the fields change only on the
 * next load.
 */
package com.tellalin.sdk.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user details the app gave last, kept across restarts; StorageInitializer.init loads them.
 */
public class UserProfile {

    private static final UserProfile profile = new UserProfile();

    /**
     * Public and mutable; readers see whatever the last load or direct assignment left.
     */
    public String name = "";
    public String age = "";
    public String sex = "";
    public String maritalStatus = "";
    public String birthday = "";
    public String facebookId = "";

    public static UserProfile getInstance() {
        return profile;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("tellalin_user_profile", Context.MODE_PRIVATE);
    }

    public synchronized void load(Context context) {
        SharedPreferences stored = preferences(context);
        name = stored.getString("name", "");
        age = stored.getString("age", "");
        sex = stored.getString("sex", "");
        maritalStatus = stored.getString("marital_status", "");
        birthday = stored.getString("birthday", "");
        facebookId = stored.getString("facebook_id", "");
    }

    /**
     * apply commits to disk in the background, while Android's in-memory preferences update at
     * once, so a load right after sees the new values.
     */
    public synchronized void save(Context context, TellalinUserDetails details) {
        preferences(context).edit().putString("name", details.getName()).putString("age", details.getAge())
                .putString("sex", details.getSex()).putString("marital_status", details.getMaritalStatus())
                .putString("birthday", details.getBirthday()).putString("facebook_id", details.getFacebookId())
                .apply();
    }
}
