package com.pribebex.android.api;

import android.content.Context;

import com.pribebex.android.preferences.AppPreferences;

public class Api {
    public static final String appKey = "YOUR_APP_KEY";
    public static final String appSecret = "YOUR_APP_SECRET";

    public static String token = "";
    public static String tokenSecret = "";

    /**
     * Reads the stored token pair into the static fields. Requests made before this sign with
     * whatever the fields hold at that moment.
     */
    public static void init(Context c) {
        token = AppPreferences.getPreference(c, AppPreferences.API_TOKEN);
        tokenSecret = AppPreferences.getPreference(c, AppPreferences.API_TOKEN_SECRET);
    }

    /**
     * Updates the fields and the preferences together, so the next request and the next init both
     * use the new pair.
     */
    public static void saveToken(Context c, String sToken, String sTokenSecret) {
        token = sToken;
        tokenSecret = sTokenSecret;
        AppPreferences.setPreference(c, AppPreferences.API_TOKEN, sToken);
        AppPreferences.setPreference(c, AppPreferences.API_TOKEN_SECRET, sTokenSecret);
    }
}
