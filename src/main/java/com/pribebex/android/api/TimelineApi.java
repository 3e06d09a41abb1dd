/*
 * Builds the signed form posts for the whisper timeline and submits each through ApiEngine. These
 * cover posting, replying, fetching one whisper or a page, liking, unliking and deleting. Every
 * method puts its arguments into name-value pairs, creates an ApiRequest for a fixed path, and
 * wraps the caller's TimelineApiListener in an ApiListener that forwards completion and
 * cancellation. It returns the id from ApiEngine.submit, which cancel takes back. Delete, like and
 * unlike tag the JSON reply with the whisper id and an action name before forwarding, so one
 * listener can tell those replies apart.
 */
package com.pribebex.android.api;

import android.content.Context;

import com.pribebex.android.api.ApiEngine.ApiListener;
import com.pribebex.android.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineApi {

    /**
     * The id can come from any ApiEngine.submit, so this also cancels requests started by UserApi;
     * an id whose task already ended does nothing.
     */
    public static void cancel(String sId) {
        ApiEngine.cancel(sId);
    }

    /**
     * Both ids are final so the completion callback can copy them into the reply after the post
     * returns on another thread.
     */
    public static String deleteWhisper(Context c, final String whisperId,
        final String responseId, final TimelineApiListener timelineApiListener) {

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(2);
        apiParams.add(new BasicNameValuePair("plurk_id", whisperId));
        apiParams.add(new BasicNameValuePair("response_id", responseId));

        // The ApiRequest constructor reads Api.token at this point, so a token saved after this
        // call does not sign this request.
        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/delete", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                // A null result means the post or its JSON parse failed; it reaches the listener
                // untagged, so a listener must check for null before reading action.
                if (result != null) {
                    try {
                        result.put("plurk_id", whisperId);
                        result.put("response_id", responseId);
                        result.put("action", "delete");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is optional; with null the request still runs and its result is
                // dropped.
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Replies to a whisper; unlike delete, the reply is forwarded without any tags added.
     */
    public static String replyWhisper(Context c, String whisperId, String content,
        final TimelineApiListener timelineApiListener) {

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(3);
        apiParams.add(new BasicNameValuePair("plurk_id", whisperId));

        // The language sent with the reply is the stored locale preference, read now rather than
        // when the post runs.
        String locale = AppPreferences.getPreference(c,
            AppPreferences.LOCALE);
        apiParams.add(new BasicNameValuePair("language", locale));
        apiParams.add(new BasicNameValuePair("content", content));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/respond", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Latitude and longitude are taken as strings exactly as given and sent as plain form fields.
     */
    public static String addWhisper(Context c, String whisper, String latitude,
        String longitude, final TimelineApiListener timelineApiListener) {

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(4);
        apiParams.add(new BasicNameValuePair("content", whisper));

        String locale = AppPreferences.getPreference(c,
            AppPreferences.LOCALE);
        apiParams.add(new BasicNameValuePair("language", locale));

        apiParams.add(new BasicNameValuePair("latitude", latitude));
        apiParams.add(new BasicNameValuePair("longitude", longitude));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/post", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Fetches one whisper by id; the result goes to the listener without tags.
     */
    public static String getWhisper(Context c, String whisperId,
        final TimelineApiListener timelineApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(1);
        apiParams.add(new BasicNameValuePair("plurk_id", whisperId));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/getWhisper", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * from becomes the offset field and limit is sent as is, so from 20 and limit 10 send
     * offset=20 and limit=10.
     */
    public static String getWhispers(Context c, int from, int limit,
        String latitude, String longitude, final TimelineApiListener timelineApiListener) {

        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(4);
        String locale = AppPreferences.getPreference(c,
            AppPreferences.LOCALE);
        // This endpoint gets the stored locale under the name locale, where replies and new
        // whispers send it as language.
        apiParams.add(new BasicNameValuePair("locale", locale));
        apiParams.add(new BasicNameValuePair("offset", String.valueOf(from)));
        apiParams.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        apiParams.add(new BasicNameValuePair("latitude", latitude));
        apiParams.add(new BasicNameValuePair("longitude", longitude));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/getWhispers", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Tags the reply with action like so that a listener shared with unlike and delete can tell
     * which call answered.
     */
    public static String likeWhisper(Context c, final String whisperId,
        final TimelineApiListener timelineApiListener) {

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(1);
        apiParams.add(new BasicNameValuePair("plurk_id", whisperId));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/like", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (result != null) {
                    try {
                        result.put("plurk_id", whisperId);
                        result.put("action", "like");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Works like likeWhisper but posts to the unlike path and tags the reply with action unlike.
     */
    public static String unlikeWhisper(Context c, final String whisperId,
        final TimelineApiListener timelineApiListener) {

        // params
        List<NameValuePair> apiParams = new ArrayList<NameValuePair>(1);
        apiParams.add(new BasicNameValuePair("plurk_id", whisperId));

        ApiRequest apiRequest = new ApiRequest("/APP/Whisper/unlike", apiParams);
        ApiListener apiListener = new ApiListener() {
            @Override
            public void onCompleted(JSONObject result) {
                if (result != null) {
                    try {
                        result.put("plurk_id", whisperId);
                        result.put("action", "unlike");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCompleted(result);
                }
            }
            @Override
            public void onCanceled() {
                if (timelineApiListener != null) {
                    timelineApiListener.onTimelineApiCanceled();
                }
            }
        };

        // return
        return ApiEngine.submit(apiRequest, apiListener);
    }

    /**
     * Both callbacks run on the main thread through AsyncTask's onPostExecute and onCancelled, and
     * for one request either one is called, not both.
     */
    public interface TimelineApiListener {
        void onTimelineApiCompleted(JSONObject result);
        void onTimelineApiCanceled();
    }
}
