package com.pribebex.android.api;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds one form POST to HOST plus the given path. It keeps the HttpPost so that abort() can stop
 * the call while post() is running.
 */
public class ApiRequest {

    private static final String HOST = "https://www.plurk.com";

    private List<NameValuePair> apiParams;
    private HttpPost post;
    private CommonsHttpOAuthConsumer consumer;

    /**
     * The request is signed with the token pair held now, not when post() runs on another thread.
     */
    public ApiRequest(String function, List<NameValuePair> params) {
        this.apiParams = params;
        this.consumer = new CommonsHttpOAuthConsumer(Api.appKey, Api.appSecret);

        // With no stored token, the request is signed with the app key and secret only.
        if (!Api.token.isEmpty()) {
            consumer.setTokenWithSecret(Api.token, Api.tokenSecret);
        }

        // The setting com.pribebex.android.api.host points the app at another server, such as the
        // stand-in on this machine.
        this.post = new HttpPost(System.getProperty("com.pribebex.android.api.host", HOST) + function);
    }

    public void abort() {
        if (!this.post.isAborted()) {
            this.post.abort();
        }
    }

    /**
     * Returns the raw response body, or null on any failure, including an aborted call. Callers
     * treat null as no result.
     */
    public String post() {
        String response = null;

        try {
            // The form entity is set before signing so that the form parameters are covered by the
            // OAuth signature.
            post.setEntity(new UrlEncodedFormEntity(apiParams, "UTF-8"));
            consumer.sign(post);

            //Execute request
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse result = client.execute(post);
            response = EntityUtils.toString(result.getEntity());
        } catch(Exception e) {
            e.printStackTrace();
        }

        return response;
    }

}
