package com.pribebex.android.data;

import android.content.Context;

import com.pribebex.android.api.Api;
import com.pribebex.android.preferences.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user is stored as a JSON string in app preferences under a single key.
 */
public class User {

    /**
     * Clears both preferences and cached whispers, so the next user starts with an empty timeline,
     * and the token pair that requests sign with.
     */
    public static void logout(Context context) {
        AppPreferences.clearAppPreferences(context);
        Api.init(context);
        DBHelper.getInstance(context).clearAllTables();
        Timeline.clear();
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON.
     */
    public static JSONObject getUser(Context context) {
        JSONObject user = null;

        String strUser = AppPreferences.getPreference(context, AppPreferences.USER);
        if (!strUser.isEmpty()) {
            try {
                user = new JSONObject(strUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    public static void setUser(Context context, JSONObject json) {
        AppPreferences.setPreference(context, AppPreferences.USER, json.toString());
    }
}
