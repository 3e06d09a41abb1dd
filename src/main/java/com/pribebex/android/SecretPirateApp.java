package com.pribebex.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pribebex.android.api.Api;
import com.pribebex.android.data.Timeline;

public class SecretPirateApp extends Application {
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";

    private Tracker tracker;

    /**
     * A stored token signs requests from the start, and the timeline cache is loaded before any
     * screen, such as Response opened from a notification, looks a whisper up in it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Api.init(this);
        Timeline.getListWhispers(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
