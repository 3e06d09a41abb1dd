/*
 * Stores and reads string settings in one private SharedPreferences file, keyed by the public
 * constants below, each built as the file name plus a suffix. Every method opens that file through
 * getAppPreferences, so callers only pass a Context, and writes and clears commit synchronously
 * before returning.
 */
package com.pribebex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	//shared preferences name
	private static final String APP_PREFERENCES = "com.secretpirate.preferences";

	//shared preferences keys
	public static final String VERSION = APP_PREFERENCES + ".version";
	public static final String VERSION_NOTIFIED = APP_PREFERENCES + ".version.notified";

    // shared preferences keys
    public static final String LOCALE = APP_PREFERENCES + ".locale";
    public static final String LOCALE_INDEX = APP_PREFERENCES + ".locale.index";

	// shared preferences keys
	public static final String USER = APP_PREFERENCES + ".api.user";
	public static final String API_TOKEN = APP_PREFERENCES + ".api.token";
	public static final String API_TOKEN_SECRET = APP_PREFERENCES + ".api.tokensecret";
    public static final String GCM_REG_ID = APP_PREFERENCES + ".gcm.id";

	/**
	 * Blocks on commit, so a getPreference call made right after it sees the new value.
	 */
	public static void setPreference(Context context, String preferenceKey, String preferenceValue)
	{
		SharedPreferences settings = getAppPreferences(context);
		SharedPreferences.Editor prefsPrivateEditor = settings.edit();
		prefsPrivateEditor.putString(preferenceKey, preferenceValue);
		prefsPrivateEditor.commit();
	}


	public static String getPreference(Context context, String preferenceKey)
	{
		// A missing key reads as an empty string, so callers cannot tell an unset key from one
		// stored empty.
		return getAppPreferences(context).getString(preferenceKey, "");
	}

	public static void clearAppPreferences(Context context)
	{
		SharedPreferences settings = getAppPreferences(context);
		SharedPreferences.Editor prefsPrivateEditor = settings.edit();
		// Removes every key in the file at once, including version, locale and API values.
		prefsPrivateEditor.clear();
		prefsPrivateEditor.commit();
	}

	private static SharedPreferences getAppPreferences(Context context)
	{
		// MODE_PRIVATE limits the file to this app, and the fixed name makes all methods share it.
		return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	}

}
