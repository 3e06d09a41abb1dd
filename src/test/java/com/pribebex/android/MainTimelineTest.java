package com.pribebex.android;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribebex.android.api.TimelineApi;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTimelineTest extends AppCase {

    @Test
    public void showsAPageFromTheServer() throws Exception {
        signUp("ann@example.com", "secret");
        final int[] posted = {0};
        for (String text : new String[] {"one", "two", "three"}) {
            TimelineApi.addWhisper(app, text, "", "", new TimelineApiCounter(posted));
        }
        waitFor(() -> posted[0] == 3);

        MainTimeline timeline = Robolectric.buildActivity(MainTimeline.class).setup().get();
        ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.main_timeline_list)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() > 3);
        System.out.println(list.getAdapter().getCount());
    }

    static class TimelineApiCounter implements TimelineApi.TimelineApiListener {
        final int[] count;
        TimelineApiCounter(int[] count) { this.count = count; }
        public void onTimelineApiCompleted(org.json.JSONObject result) { count[0]++; }
        public void onTimelineApiCanceled() {}
    }
}
