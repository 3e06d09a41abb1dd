/*
 * Drives the app's push handling against the test server: registering with GCM and storing the id
 * and app version in preferences, unregistering, the receiver handing a push broadcast to
 * GCMService, and the service turning like and reply events into notifications that open
 * MainTimeline and then Response. signUp creates and signs in an account, and playServices is
 * called before every registration that is expected to succeed. Background work either runs on its
 * own while the test waits on a condition, or is made synchronous so that idle() settles it.
 */
package com.pribebex.android;

import static com.pribebex.android.preferences.AppPreferences.GCM_REG_ID;
import static com.pribebex.android.preferences.AppPreferences.VERSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pribebex.android.api.Api;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.data.User;
import com.pribebex.android.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PushTest extends AppCase {
    /**
     * Email of the account that the tests sign up; the server's push id is looked up by it.
     */
    static final String ANN = "ann@example.com";

    @Test
    public void initGcmRegistersAndStoresIdAndVersion() throws Exception {
        signUp(ANN, "secret");
        playServices();
        GCMClient.initGcm(app);
        // Registration runs in the background, so the test goes on once a non-empty id is stored;
        // that id must match what the server holds for the account, and VERSION must become "1".
        waitFor(() -> !pref(GCM_REG_ID).isEmpty());
        String id = pref(GCM_REG_ID);
        assertEquals(id, server.pushIdOf(ANN));
        assertEquals("1", pref(VERSION));

        // A stale id and an older version force a fresh registration: the second call stores
        // VERSION "1" again, and the id returns to the one first issued, not "old".
        AppPreferences.setPreference(app, GCM_REG_ID, "old");
        AppPreferences.setPreference(app, VERSION, "0");
        GCMClient.initGcm(app);
        waitFor(() -> pref(VERSION).equals("1"));
        assertEquals(id, pref(GCM_REG_ID));
    }

    @Test
    public void initGcmDoesNothingOrStoresNothing() throws Exception {
        signUp(ANN, "secret");
        // Background work runs at once, so one idle of the main looper settles each call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // First case: no Play services, so no registration is expected.
        GCMClient.initGcm(app); // no Play services
        idle();
        playServices();
        // With an id present and VERSION already "1", initGcm keeps "kept" instead of registering
        // again.
        AppPreferences.setPreference(app, GCM_REG_ID, "kept");
        AppPreferences.setPreference(app, VERSION, "1");
        GCMClient.initGcm(app); // registered under this version already
        idle();
        assertEquals("kept", pref(GCM_REG_ID));
        User.logout(app); // the token in memory is still good
        GCMClient.initGcm(app);
        idle();
        // After logout the server holds no push id for the account, and no id is stored locally.
        assertNull(server.pushIdOf(ANN));
        assertEquals("", pref(GCM_REG_ID));

        // Signing back in with a token the server does not accept makes the server step fail, so
        // neither the id nor the version is stored.
        User.setUser(app, new JSONObject().put("email", ANN));
        Api.saveToken(app, "unknown", "secret");
        GCMClient.initGcm(app);
        idle();
        assertEquals("", pref(GCM_REG_ID));
        assertEquals("", pref(VERSION));
    }

    @Test
    public void uninitGcmClearsIdHereAndOnServer() throws Exception {
        signUp(ANN, "secret");
        playServices();
        GCMClient.initGcm(app);
        waitFor(() -> !pref(GCM_REG_ID).isEmpty());
        // Unregistering must clear the stored id, which the test waits for, and must remove the
        // account's push id on the server.
        GCMClient.uninitGcm(app);
        waitFor(() -> pref(GCM_REG_ID).isEmpty());
        assertNull(server.pushIdOf(ANN));
    }

    @Test
    public void receiverStartsService() {
        // The push carries the GCM receive action and the app's package as its category, which is
        // the form GCMReceiver is resolved for by the package manager lookup below; the event
        // extra must reach GCMService unchanged.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.pribebex.android").putExtra("event", "plurkIsLiked");
        // The broadcast below does not check categories; the package manager does.
        assertEquals(GCMReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
        app.sendBroadcast(push);
        idle();
        // The receiver's work shows up as the next service start recorded by the shadow
        // application.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), started.getComponent().getClassName());
        assertEquals("plurkIsLiked", started.getStringExtra("event"));
    }

    @Test
    public void serviceNotifiesLikesAndResponses() throws Exception {
        // onHandleIntent is called directly on a created service, so each push is handled
        // synchronously with no queue.
        GCMService service = Robolectric.buildService(GCMService.class).create().get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A like push carries the whisper as JSON under plurk_data.plurk; its plurk_id becomes the
        // WHISPER_ID of the Response that the notification opens.
        String liked = new JSONObject().put("plurk", json("plurk_id", "7", "my secret")).toString();
        service.onHandleIntent(push("plurkIsLiked").putExtra("plurk_data", liked));
        assertNotification(nm, "Someone has liked your whisper!", "my secret", "7");

        String reply = json("id", "3", "me too").toString();
        // A reply push carries the response JSON and the whisper id as a separate extra.
        service.onHandleIntent(push("myPlurkResponded").putExtra("response", reply).putExtra("plurk_id", "9"));
        assertNotification(nm, "Someone has responsed your whisper!", "me too", "9");

        // Malformed JSON, a non-JSON response and an unknown event must each post no notification;
        // the count can be zero because assertNotification cancelled the earlier ones.
        service.onHandleIntent(push("plurkIsLiked").putExtra("plurk_data", "{oops"));
        service.onHandleIntent(push("myPlurkResponded").putExtra("response", "oops").putExtra("plurk_id", "9"));
        service.onHandleIntent(push("somethingElse").putExtra("plurk_id", "9"));
        assertEquals(0, nm.size());
    }

    @Test
    public void notificationOpensAWhisperThatIsNotCached() throws Exception {
        signUp(ANN, "secret");
        // The whisper and its reply exist only on the server; neither is put into the timeline
        // cache.
        String id = call(l -> TimelineApi.addWhisper(app, "not cached", "", "", l)).getString("plurk_id");
        call(l -> TimelineApi.replyWhisper(app, id, "an answer", l));
        restart();
        GCMService service = Robolectric.buildService(GCMService.class).create().get();
        service.onHandleIntent(push("myPlurkResponded").putExtra("response", json("id", "1", "an answer").toString())
                .putExtra("plurk_id", id));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent holds a two-intent back stack, and stack[1] opens
        // Response for the whisper.
        Intent[] stack = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        // A reply sent before the whisper has come goes to it all the same.
        List<Runnable> held = new ArrayList<Runnable>();
        // Collected tasks stay queued, so the whisper fetch cannot finish before the reply is
        // sent; forEach then runs them in the order they were queued, and settle lets whatever
        // they post complete.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Response r = Robolectric.buildActivity(Response.class, stack[1]).setup().get();
        ((EditText) r.findViewById(R.id.response_reply_text)).setText("mine");
        r.findViewById(R.id.response_reply_send).performClick();
        held.forEach(Runnable::run);
        settle();
        // The whisper fetched from the server fills the header, and the list holds the server's
        // answer followed by the local reply.
        assertEquals("not cached", WhisperTest.text(r, R.id.main_timeline_cell_content));
        assertEquals(2, WhisperTest.rows(r).getCount());
        assertEquals("an answer", WhisperTest.row(r, 0).content);
        assertEquals("mine", WhisperTest.row(r, 1).content);
    }

    /**
     * Builds a whisper or response object: key names the id field, content holds its text, and a
     * fixed posted time gives a parseable date.
     */
    static JSONObject json(String key, String id, String content) throws Exception {
        return new JSONObject().put(key, id).put("content", content).put("posted", "Mon, 02 Jun 2014 10:00:00 GMT");
    }

    /**
     * A bare push intent with only the event extra, in the form handed to onHandleIntent.
     */
    static Intent push(String event) {
        return new Intent().putExtra("event", event);
    }

    /**
     * Checks the single shown notification's title, text and back stack, then cancels all
     * notifications so that the next check again expects exactly one.
     */
    void assertNotification(ShadowNotificationManager nm, String title, String text, String id) {
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        assertEquals(text, shadowOf(n).getContentText().toString());
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainTimeline.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(Response.class.getName(), stack[1].getComponent().getClassName());
        assertEquals(id, stack[1].getStringExtra(Response.WHISPER_ID));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Runs the tasks posted to the main looper so far, which is what settles broadcasts and the
     * work made synchronous above.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
