/*
 * Builds the account requests and submits each through ApiEngine as a signed form post. These
 * cover login, registration, fetching the profile, updating email and password, and registering or
 * unregistering a GCM push id. Each method fills name-value pairs, creates an ApiRequest for a
 * fixed path, wraps the caller's UserApiListener so completion and cancellation are forwarded
 * unchanged, and returns the id that cancel accepts. No method here stores anything from the
 * reply. The JSON goes to the listener exactly as parsed, or null when the post or parse failed.
 */
package com.pribebex.android.api;

import android.content.Context;
import android.os.Build;

import com.pribebex.android.api.ApiEngine.ApiListener;
import com.pribebex.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserApi {

    /**
     * Delegates to ApiEngine, so an id from TimelineApi works here too; an id whose task already
     * finished does nothing.
     */
    public static void cancel(String sId) {
        ApiEngine.cancel(sId);
    }

    /**
     * Sends the same reg_id and android_uuid fields as registerGcm, without the client version.
     */
    public static String unregisterGcm(Context c, String registrationId,
        final UserApiListener userApiListener) {

        String androidUuid = DeviceUtils.getUniqueId(c);

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(2);
        apiParams.add(new BasicNameValuePair("reg_id", registrationId));
        apiParams.add(new BasicNameValuePair("android_uuid", androidUuid));

        ApiRequest apiRequest = new ApiRequest("/APP/Users/unregisterGCMRegistrationID", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    public static String registerGcm(Context c, String registrationId,
        final UserApiListener userApiListener) {

        String androidUuid = DeviceUtils.getUniqueId(c);

        // The app's integer version code goes out as a decimal string, so version code 12 is sent
        // as client_version=12.
        int versionCode = DeviceUtils.getAppVersionNumber(c);
        String appVersion = String.valueOf(versionCode);

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(2);
        apiParams.add(new BasicNameValuePair("reg_id", registrationId));
        apiParams.add(new BasicNameValuePair("android_uuid", androidUuid));
        apiParams.add(new BasicNameValuePair("client_version", appVersion));

        ApiRequest apiRequest = new ApiRequest("/APP/Users/registerGCMRegistrationID", apiParams);
        // The wrapper only forwards; with a null user listener the request still runs and its
        // reply is dropped.
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Both passwords are form fields in the body; the reply is forwarded as is, so the listener
     * must read the server's JSON to learn whether the change was accepted.
     */
    public static String updatePassword(Context c, String oldPassword,
        String newPassword, final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(2);
        apiParams.add(new BasicNameValuePair("old_password", oldPassword));
        apiParams.add(new BasicNameValuePair("new_password", newPassword));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/updatePassword", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * The parameter list is empty, so the body is an empty form, but the post is still signed with
     * the app key and, when one is held, the stored token.
     */
    public static String me(Context c, final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>();

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/me", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Sends the same single email field as verifyEmail; only the path differs.
     */
    public static String updateEmail(Context c, String email, final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(1);
        apiParams.add(new BasicNameValuePair("email", email));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/updateEmail", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * The email is sent as given, with no check here that it is well formed.
     */
    public static String verifyEmail(Context c, String email, final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(1);
        apiParams.add(new BasicNameValuePair("email", email));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/verifyEmail", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Called before any token is stored, the request is signed with the app key and secret alone,
     * because ApiRequest skips an empty token. This method does not save any token from the reply;
     * it only forwards the JSON.
     */
    public static String login(Context c, String email, String password,
        final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(2);
        apiParams.add(new BasicNameValuePair("email", email));
        apiParams.add(new BasicNameValuePair("password", password));
        apiParams.add(new BasicNameValuePair("model", Build.MODEL));
        apiParams.add(new BasicNameValuePair("deviceid", DeviceUtils.getUniqueId(c)));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/login", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Sends the login fields plus the device's default locale and time zone, read at call time,
     * for example en_US and Europe/London.
     */
    public static String register(Context c, String email, String password,
        final UserApiListener userApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(5);
        apiParams.add(new BasicNameValuePair("email", email));
        apiParams.add(new BasicNameValuePair("password", password));
        apiParams.add(new BasicNameValuePair("model", Build.MODEL));
        apiParams.add(new BasicNameValuePair("deviceid", DeviceUtils.getUniqueId(c)));
        // Locale.toString joins language and country with an underscore, so a US English device
        // sends en_US rather than a tag like en-US.
        apiParams.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        apiParams.add(new BasicNameValuePair("timezone", TimeZone.getDefault().getID()));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/register", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (userApiListener != null) {
                    userApiListener.onUserApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (userApiListener != null) {
                    userApiListener.onUserApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Callbacks arrive on the main thread; a null result in onUserApiCompleted means the post or
     * its JSON parse failed.
     */
    public interface UserApiListener {
        void onUserApiCompleted(JSONObject result);
        void onUserApiCanceled();
    }
}
