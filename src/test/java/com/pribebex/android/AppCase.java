package com.pribebex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.pribebex.android.api.Api;
import com.pribebex.android.data.DBHelper;
import com.pribebex.android.data.Timeline;
import com.pribebex.server.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        server.stop();
        SuperToast.cancelAllSuperToasts();
        endProcess();
    }

    /**
     * Forgets what only the process held: the timeline cache, the database helper and the token.
     */
    void endProcess() throws Exception {
        setStatic(Timeline.class, "listWhispers", null);
        setStatic(Timeline.class, "mapWhispers", null);
        DBHelper.getInstance(app).close();
        setStatic(DBHelper.class, "instance", null);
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

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds: requests finish on background threads.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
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

    /**
     * The text of the newest SuperToast shown or queued, or null.
     */
    static String lastToast() throws Exception {
        Class<?> manager = Class.forName("com.github.johnpersano.supertoasts.ManagerSuperToast");
        Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field queueField = manager.getDeclaredField("mQueue");
        queueField.setAccessible(true);
        String text = null;
        for (Object toast : (Queue<?>) queueField.get(getInstance.invoke(null))) {
            text = ((SuperToast) toast).getText().toString();
        }
        return text;
    }
}
