package com.pribebex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.pribebex.android.api.Api;
import com.pribebex.android.api.ApiEngine;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.data.DBHelper;
import com.pribebex.android.data.Timeline;
import com.pribebex.android.preferences.AppPreferences;
import com.pribebex.server.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a fresh stand-in server and, like a new process, a fresh timeline cache.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        // A reply that comes after the test has ended would never leave the app's list of requests.
        settle();
        server.stop();
        SuperToast.cancelAllSuperToasts();
        endProcess();
    }

    /**
     * Forgets what only the process held: the timeline cache, the database helper and the token.
     */
    void endProcess() throws Exception {
        field(Timeline.class, "listWhispers").set(null, null);
        field(Timeline.class, "mapWhispers").set(null, null);
        DBHelper.getInstance(app).close();
        field(DBHelper.class, "instance").set(null, null);
        Api.token = "";
        Api.tokenSecret = "";
    }

    /**
     * Ends the process and starts the app again, as after a restart.
     */
    void restart() throws Exception {
        endProcess();
        app.onCreate();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the condition holds: requests finish on background threads.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The app's requests in flight, by id. */
    static Map<?, ?> requests() throws Exception {
        return (Map<?, ?>) field(ApiEngine.class, "executingTasks").get(null);
    }

    /** Waits until every request in flight has answered. */
    static void settle() throws Exception {
        waitFor(() -> requests().isEmpty());
    }

    /** Makes a whisper call and waits for its result. */
    static JSONObject call(Consumer<TimelineApi.TimelineApiListener> request) throws Exception {
        JSONObject[] result = {null};
        request.accept(new TimelineApi.TimelineApiListener() {
            public void onTimelineApiCompleted(JSONObject json) { result[0] = json; }
            public void onTimelineApiCanceled() { }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Taps the latest dialog's positive button; the dialog calls its listener through the looper. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers through Main, as a user would; Main stores the user and token and closes.
     */
    static void signUp(String email, String password) throws Exception {
        final Activity main = Robolectric.buildActivity(Main.class).setup().get();
        ((TextView) main.findViewById(R.id.main_email)).setText(email);
        ((TextView) main.findViewById(R.id.main_password)).setText(password);
        main.findViewById(R.id.main_register).performClick();
        waitFor(main::isFinishing);
    }

    /** Installs Google Play services on the device. */
    void playServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    String pref(String key) {
        return AppPreferences.getPreference(app, key);
    }

    /**
     * The text of the newest SuperToast shown or queued, or null.
     */
    static String lastToast() throws Exception {
        Class<?> manager = Class.forName("com.github.johnpersano.supertoasts.ManagerSuperToast");
        Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        String text = null;
        for (Object toast : (Queue<?>) field(manager, "mQueue").get(getInstance.invoke(null))) {
            text = ((SuperToast) toast).getText().toString();
        }
        return text;
    }
}
