package com.pribebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.api.UserApi;
import com.pribebex.android.data.Timeline;
import com.pribebex.android.data.User;
import com.pribebex.android.data.Whisper;
import com.pribebex.android.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTimelineTest extends AppCase {
    private ActivityController<MainTimeline> controller;
    private MainTimeline timeline;
    private ListView list;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainTimeline.class).setup();
        timeline = controller.get();
        list = ((PullToRefreshBase<ListView>) timeline.findViewById(R.id.main_timeline_list)).getRefreshableView();
    }

    /** The rows as shown: content, or "ad". */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Whisper whisper = (Whisper) list.getItemAtPosition(i);
            rows.add(whisper.ad != null ? "ad" : whisper.content);
        }
        return rows;
    }

    private View row(int index) {
        int position = index + list.getHeaderViewsCount();
        return list.getAdapter().getView(position, null, list);
    }

    private JSONObject post(String text) throws Exception {
        return call(l -> TimelineApi.addWhisper(app, text, "", "", l));
    }

    @SuppressWarnings("unchecked")
    private void pull() throws Exception {
        PullToRefreshBase<ListView> view = timeline.findViewById(R.id.main_timeline_list);
        ((PullToRefreshBase.OnRefreshListener<ListView>) field(PullToRefreshBase.class, "mOnRefreshListener").get(view)).onRefresh(view);
    }

    @Test
    public void showsTheFirstPageWithTheAdAndPullDownPutsNewOnTop() throws Exception {
        signUp("ann@example.com", "secret");
        for (int i = 1; i <= 22; i++) {
            post("whisper " + i);
        }
        open();
        waitFor(() -> rows().size() == 21);
        assertEquals("whisper 22", rows().get(0));
        assertEquals("whisper 3", rows().get(20));
        assertEquals("ad", rows().get(2));

        TextView ad = (TextView) row(2).findViewById(R.id.main_timeline_cell_content);
        assertFalse(ad.getText().toString().isEmpty());
        int position = 2 + list.getHeaderViewsCount();
        list.performItemClick(row(2), position, position);
        Intent browser = shadowOf(timeline).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(((Whisper) list.getItemAtPosition(position)).ad.optString("url"), browser.getStringExtra("URL"));

        // Pull down alone: nothing could put an older page below the rows shown.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START,
                ((PullToRefreshBase<?>) timeline.findViewById(R.id.main_timeline_list)).getMode());
        post("whisper 23");
        pull();
        waitFor(() -> rows().size() == 22);
        assertEquals("whisper 23", rows().get(0));
        assertEquals("whisper 22", rows().get(1));
    }

    @Test
    public void composedWhisperGoesOnTopAndDeletedOneLeaves() throws Exception {
        signUp("ann@example.com", "secret");
        post("older");
        open();
        waitFor(() -> rows().size() == 1);

        shadowOf(timeline).clickMenuItem(R.id.main_timeline_compose);
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        Compose compose = Robolectric.buildActivity(Compose.class, intent).setup().get();
        ((TextView) compose.findViewById(R.id.compose_text)).setText("fresh");
        shadowOf(compose).clickMenuItem(R.id.compose_post);
        waitFor(compose::isFinishing);
        shadowOf(timeline).receiveResult(intent, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        assertEquals("[fresh, older]", rows().toString());

        row(0).findViewById(R.id.main_timeline_cell_comment).performClick();
        intent = shadowOf(timeline).getNextStartedActivity();
        Response response = Robolectric.buildActivity(Response.class, intent).setup().get();
        settle();
        response.onClick(response.findViewById(R.id.main_timeline_cell_delete));
        confirm();
        waitFor(response::isFinishing);
        shadowOf(timeline).receiveResult(intent, Activity.RESULT_OK, shadowOf(response).getResultIntent());
        assertEquals("[older]", rows().toString());
    }

    @Test
    public void rowsLikeShareAndDelete() throws Exception {
        signUp("ann@example.com", "secret");
        post("mine");
        open();
        waitFor(() -> rows().size() == 1);

        row(0).findViewById(R.id.main_timeline_cell_like).performClick();
        assertTrue(row(0).findViewById(R.id.main_timeline_cell_like).isSelected());
        assertEquals("1", ((TextView) row(0).findViewById(R.id.main_timeline_cell_like)).getText().toString());
        settle();

        row(0).findViewById(R.id.main_timeline_cell_share).performClick();
        Intent chooser = shadowOf(timeline).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("mine http"));

        assertEquals(View.VISIBLE, row(0).findViewById(R.id.main_timeline_cell_delete).getVisibility());
        row(0).findViewById(R.id.main_timeline_cell_delete).performClick();
        confirm();
        waitFor(() -> rows().isEmpty());

        // The server dropped the whisper too.
        post("another");
        pull();
        waitFor(() -> rows().size() == 1);
        assertEquals("[another]", rows().toString());
    }

    @Test
    public void signedOutRowsAndMenuAskToSignIn() throws Exception {
        signUp("bob@example.com", "secret");
        post("bob's");
        User.logout(app);
        restart();
        open();
        waitFor(() -> !rows().isEmpty());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.main_timeline_cell_delete).getVisibility());
        row(0).findViewById(R.id.main_timeline_cell_like).performClick();
        assertFalse(row(0).findViewById(R.id.main_timeline_cell_like).isSelected());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertFalse(shadowOf(timeline).getOptionsMenu().findItem(R.id.main_timeline_account_setting).isVisible());
        shadowOf(timeline).clickMenuItem(R.id.main_timeline_compose);
        confirm();
        assertEquals(Main.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInMenuOpensEachScreen() throws Exception {
        signUp("ann@example.com", "secret");
        playServices();
        open();
        // Signed in, the launcher registers for push; signing in again unregisters first.
        waitFor(() -> !pref(AppPreferences.GCM_REG_ID).isEmpty());
        assertTrue(shadowOf(timeline).getOptionsMenu().findItem(R.id.main_timeline_account_setting).isVisible());
        int[] items = {R.id.main_timeline_compose, R.id.main_timeline_account_setting, R.id.main_timeline_about,
                R.id.main_timeline_sign_in};
        Class<?>[] screens = {Compose.class, AccountSetting.class, About.class, Main.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(timeline).clickMenuItem(items[i]);
            Intent intent = shadowOf(timeline).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] == AccountSetting.class) {
                // Main's sign-out cleared the locale; the launcher stored the default again.
                AccountSetting setting = Robolectric.buildActivity(AccountSetting.class, intent).setup().get();
                ListView menu = setting.findViewById(R.id.account_setting_menu);
                View localeRow = menu.getAdapter().getView(2, null, menu);
                assertEquals(app.getString(R.string.account_setting_locale_default),
                        ((TextView) localeRow.findViewById(R.id.account_setting_cell_detail)).getText().toString());
            }
        }
        waitFor(() -> server.pushIdOf("ann@example.com") == null);
    }

    @Test
    public void signingInAsAnotherUserLoadsTheirFirstPage() throws Exception {
        signUp("ann@example.com", "secret");
        post("kept");
        String gone = post("gone").getString("plurk_id");
        open();
        waitFor(() -> rows().contains("gone"));
        call(l -> TimelineApi.deleteWhisper(app, gone, "", l));

        shadowOf(timeline).clickMenuItem(R.id.main_timeline_sign_in);
        assertEquals(Main.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        signUp("bob@example.com", "secret");
        controller.restart().start().resume();
        waitFor(() -> rows().equals(Arrays.asList("kept")));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.main_timeline_cell_delete).getVisibility());
    }

    @Test
    public void signingOutOrSigningInFromAWhisperReloadsTheFirstPage() throws Exception {
        signUp("bob@example.com", "secret");
        post("one");
        post("two");
        post("three");
        open();
        waitFor(() -> rows().size() == 4);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.main_timeline_cell_delete).getVisibility());

        // Main signs out; back without signing in, the rows are nobody's.
        shadowOf(timeline).clickMenuItem(R.id.main_timeline_sign_in);
        controller.pause().stop();
        Robolectric.buildActivity(Main.class, shadowOf(timeline).getNextStartedActivity()).setup().get().finish();
        controller.restart().start().resume();
        settle();
        assertEquals(Arrays.asList("three", "two", "ad", "one"), rows());
        for (int i = 0; i < 4; i++) {
            assertTrue(row(i).findViewById(R.id.main_timeline_cell_delete).getVisibility() != View.VISIBLE);
        }

        // Signed out, a reply asks to sign in, and a new user registers in Main.
        row(1).findViewById(R.id.main_timeline_cell_comment).performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<Response> response = Robolectric.buildActivity(Response.class, intent).setup();
        settle();
        response.get().findViewById(R.id.response_reply_send).performClick();
        confirm();
        assertEquals(Main.class.getName(),
                shadowOf(response.get()).getNextStartedActivity().getComponent().getClassName());
        response.pause().stop();
        signUp("cat@example.com", "secret");
        response.restart().start().resume();
        settle();
        response.get().finish();
        response.pause().stop().destroy();
        controller.restart().start().resume();
        settle();
        assertEquals(Arrays.asList("three", "two", "ad", "one"), rows());
    }

    @Test
    public void restartKeepsTheTokenAndTheCacheForResponse() throws Exception {
        signUp("ann@example.com", "secret");
        Timeline.putWhisper(app, Whisper.parse(app, post("cached")));
        restart();

        JSONObject[] me = {null};
        UserApi.me(app, new UserApi.UserApiListener() {
            public void onUserApiCompleted(JSONObject result) { me[0] = result; }
            public void onUserApiCanceled() { }
        });
        waitFor(() -> me[0] != null);
        assertEquals("ann@example.com", me[0].optString("email"));

        // A notification opens Response in a fresh process, before any timeline is shown.
        Intent intent = new Intent(app, Response.class).putExtra(Response.WHISPER_ID, "1");
        Response response = Robolectric.buildActivity(Response.class, intent).setup().get();
        TextView content = response.findViewById(R.id.main_timeline_cell_content);
        assertEquals("cached", content.getText().toString());
    }
}
