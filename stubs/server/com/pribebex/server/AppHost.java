/*
 * The start command's host: Robolectric stands in for the device, and ApiServer for the API server.
 * With -Dwhisper=TEXT it first signs up a user and posts TEXT through the app's own API calls. Then
 * it launches the launcher screen, waits for the first page and prints each row as shown.
 */
package com.pribebex.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribebex.android.MainTimeline;
import com.pribebex.android.R;
import com.pribebex.android.api.Api;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private JSONObject reply;

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        final Context context = RuntimeEnvironment.getApplication();
        String text = System.getProperty("whisper", "");
        if (!text.isEmpty()) {
            UserApi.register(context, "host@example.com", "host", new UserApi.UserApiListener() {
                public void onUserApiCompleted(JSONObject result) {
                    User.setUser(context, result.optJSONObject("user"));
                    Api.saveToken(context, result.optString("token"), result.optString("token_secret"));
                    reply = result;
                }

                public void onUserApiCanceled() {
                }
            });
            await(3000);
            TimelineApi.addWhisper(context, text, "", "", new TimelineApi.TimelineApiListener() {
                public void onTimelineApiCompleted(JSONObject result) {
                    reply = result;
                }

                public void onTimelineApiCanceled() {
                }
            });
            await(3000);
        }

        MainTimeline timeline = Robolectric.buildActivity(MainTimeline.class).setup().get();
        ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.main_timeline_list)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < 300 && adapter.getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + timeline.getTitle() + " ==");
        int rows = 0;
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++, rows++) {
            View row = adapter.getView(i, null, list);
            String line = ((TextView) row.findViewById(R.id.main_timeline_cell_content)).getText().toString();
            TextView like = (TextView) row.findViewById(R.id.main_timeline_cell_like);
            if (like.getVisibility() == View.VISIBLE) {
                line += "   likes " + like.getText() + ", responses "
                        + ((TextView) row.findViewById(R.id.main_timeline_cell_comment)).getText();
            } else {
                line = "[ad] " + line;
            }
            System.out.println(line);
        }
        if (rows == 0) {
            System.out.println("(no whispers yet)");
        }
        server.stop();
    }

    /** Runs the main looper until the pending request has answered. */
    private void await(long millis) throws InterruptedException {
        reply = null;
        for (long waited = 0; reply == null && waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
