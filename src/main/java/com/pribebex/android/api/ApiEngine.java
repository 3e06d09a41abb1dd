/*
 * Runs each ApiRequest as an AsyncTask on a shared cached thread pool and passes the parsed reply
 * to an ApiListener. The reply body is turned into a JSONObject off the main thread. submit stores
 * the task under a string id made from its hash code and returns that id; cancel uses the id to
 * cancel the task and abort its HTTP post. The entry is removed when the task completes or is
 * cancelled, so an id works for cancel only while its task runs.
 */
package com.pribebex.android.api;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiEngine {

    private static ExecutorService engineService = Executors.newCachedThreadPool();
    private static Map<String, BaseTask> executingTasks = new HashMap<String, BaseTask>();

    public static String submit(ApiRequest apiRequest, ApiListener apiListener) {
        final BaseTask task = new BaseTask(apiRequest, apiListener);
        final String sId = String.valueOf(task.hashCode());
        executingTasks.put(sId, task);
        // No parameters are passed; doInBackground reads the request from the field instead.
        task.executeOnExecutor(engineService);
        return sId;
    }

    public static void cancel(String sId) {
        BaseTask task = executingTasks.get(sId);
        if (task != null && !task.isCancelled()) {
            task.cancelTask();
        }
    }

    private static class BaseTask extends AsyncTask<ApiRequest, Integer, JSONObject> {

        private ApiRequest apiRequest;
        private ApiListener apiListener;

        public BaseTask(ApiRequest apiRequest, ApiListener apiListener) {
            this.apiRequest = apiRequest;
            this.apiListener = apiListener;
        }

        /**
         * Aborting the post makes the blocked HTTP call fail, so the worker returns soon and
         * onCancelled runs in place of onPostExecute.
         */
        protected void cancelTask() {
            this.cancel(true);
            this.apiRequest.abort();
        }

        @Override
        protected JSONObject doInBackground(ApiRequest... arg0) {
            // Stays null when the post failed or the body is not valid JSON, and the listener then
            // receives that null.
            JSONObject rt = null;
            String response = apiRequest.post();
            if (response != null) {
                try {
                    rt = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return rt;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            executingTasks.remove(String.valueOf(this.hashCode()));
            apiRequest = null;
            if (apiListener != null) {
                apiListener.onCompleted(result);
            }
        }

        @Override
        protected void onCancelled(JSONObject result) {
            executingTasks.remove(String.valueOf(this.hashCode()));
            apiRequest = null;
            if (apiListener != null) {
                apiListener.onCanceled();
            }
        }

    }

    public interface ApiListener {
        void onCompleted(JSONObject result);
        void onCanceled();
    }
}
