/*
 * Drives the Compose and Response screens against the test server: inserting emoticons and
 * toggling the emoticon panel, posting with or without a location fix, and, on a whisper's
 * Response page, showing counts and replies, replying, liking, sharing, deleting and long-pressing
 * replies. Whispers are created through TimelineApi, placed in the Timeline cache by open(), and
 * shown in a Response built from their id. pull() triggers the page's reload, while rows(), row()
 * and text() read what the page shows. Results are checked on screen and also on the server,
 * either by fetching the whisper again or by reading its stored fields by reflection.
 */
package com.pribebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pribebex.android.api.TimelineApi;
import com.pribebex.android.data.Timeline;
import com.pribebex.android.data.User;
import com.pribebex.android.data.Whisper;
import com.pribebex.server.ApiServer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class WhisperTest extends AppCase {

    @Test
    public void composeEmoticonsPanelsAndPostWithFix() throws Exception {
        signUp("ann@example.com", "secret");
        playServices();
        // The last known GPS fix is 25.5 / 121.25, which the post must carry when Play services
        // are present.
        giveFix();
        Compose c = Robolectric.buildActivity(Compose.class).setup().get();

        EditText text = c.findViewById(R.id.compose_text);
        text.setText("Hi ");
        text.setSelection(3);
        GridView grid = c.findViewById(R.id.compose_emoticons);
        // Item 0 of the grid is the emoticon whose code is "(wink)"; it is inserted at the cursor
        // after "Hi ".
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi (wink)", text.getText().toString());
        ImageSpan span = text.getText().getSpans(0, 9, ImageSpan.class)[0];
        // The image span covers exactly the six characters of "(wink)", from 3 to 9.
        assertEquals(3, text.getText().getSpanStart(span));
        assertEquals(9, text.getText().getSpanEnd(span));
        text.setText("Hi you");
        // A selection from 6 back to 3 covers "you", which the emoticon replaces, giving the same
        // text as before.
        text.setSelection(6, 3); // dragged backwards
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi (wink)", text.getText().toString());

        Point size = new Point();
        c.getWindowManager().getDefaultDisplay().getSize(size);
        View emoticons = c.findViewById(R.id.compose_emoticon);
        emoticons.performClick();
        // The first click opens the panel at a third of the screen height, truncated to int; on a
        // 1000-pixel display that is 330.
        assertEquals((int) (size.y * 0.33), grid.getLayoutParams().height);
        emoticons.performClick();
        // A second click closes the panel to zero height.
        assertEquals(0, grid.getLayoutParams().height);
        emoticons.performClick();
        // With the panel open, the keyboard button also collapses it.
        c.findViewById(R.id.compose_keyboard).performClick();
        assertEquals(0, grid.getLayoutParams().height);

        shadowOf(c).clickMenuItem(R.id.compose_post);
        waitFor(c::isFinishing);
        // A successful post finishes Compose with RESULT_OK, the action "add" and the created
        // whisper as JSON under "whisper".
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals("add", shadowOf(c).getResultIntent().getStringExtra("action"));
        assertEquals("Hi (wink)", posted(c).getString("content"));
        // The coordinates the server stored for the new whisper are compared as
        // latitude/longitude.
        assertEquals("25.5/121.25", sentFix(posted(c).getString("plurk_id")));
        // Both the screen view and the send event must have been logged under the Tracker tag.
        assertTrue(tracked("&cd=Compose") && tracked("&ea=Send a new whisper"));
    }

    @Test
    public void composeEmptySendsNothingNoFixWithoutPlayServices() throws Exception {
        signUp("ann@example.com", "secret");
        giveFix();
        Compose c = Robolectric.buildActivity(Compose.class).setup().get();
        shadowOf(c).clickMenuItem(R.id.compose_post);
        // An empty text posts nothing: no request is made, Compose stays open and no send event is
        // logged.
        assertTrue(requests().isEmpty());
        assertFalse(c.isFinishing());
        assertFalse(tracked("Send a new whisper"));

        ((EditText) c.findViewById(R.id.compose_text)).setText("plain");
        shadowOf(c).clickMenuItem(R.id.compose_post);
        waitFor(c::isFinishing);
        // Without playServices the fix set above does not reach the server, which stores no
        // coordinates, shown as "/".
        assertEquals("/", sentFix(posted(c).getString("plurk_id")));
    }

    @Test
    public void responseShowsWhisperAndResponsesAndReloads() throws Exception {
        signUp("ann@example.com", "secret");
        // The reply and the like are made through the API before the page opens, so the page must
        // show them on its first load.
        JSONObject whisper = post("Hello (wink)");
        String id = whisper.getString("plurk_id");
        call(l -> TimelineApi.replyWhisper(app, id, "first", l));
        call(l -> TimelineApi.likeWhisper(app, id, l));
        Response r = open(whisper);

        Spanned content = (Spanned) ((TextView) r.findViewById(R.id.main_timeline_cell_content)).getText();
        assertEquals("Hello (wink)", content.toString());
        // "Hello " is six characters long, so the emoticon span lies between 6 and 12.
        assertEquals(1, content.getSpans(6, 12, ImageSpan.class).length);
        assertEquals("1", text(r, R.id.main_timeline_cell_like));
        // The like is the signed-in user's own, so the like button shows as selected; the delete
        // button is visible on the user's own whisper.
        assertTrue(r.findViewById(R.id.main_timeline_cell_like).isSelected());
        assertEquals("1", text(r, R.id.main_timeline_cell_comment));
        assertEquals(View.VISIBLE, r.findViewById(R.id.main_timeline_cell_delete).getVisibility());
        assertEquals(1, rows(r).getCount());
        assertEquals("first", row(r, 0).content);

        // A second account replies; pulling the list reloads it from the server and raises the
        // comment count to 2.
        signUp("bob@example.com", "secret");
        call(l -> TimelineApi.replyWhisper(app, id, "from bob", l));
        pull(r);
        assertEquals(2, rows(r).getCount());
        assertEquals("from bob", row(r, 1).content);
        assertEquals("2", text(r, R.id.main_timeline_cell_comment));
    }

    @Test
    public void replySendsTrimmedTextOnlyWhenSignedIn() throws Exception {
        signUp("ann@example.com", "secret");
        JSONObject whisper = post("Hello");
        Response r = open(whisper);
        EditText box = r.findViewById(R.id.response_reply_text);
        box.setText("   ");
        // Text made only of spaces sends no request.
        r.findViewById(R.id.response_reply_send).performClick();
        assertTrue(requests().isEmpty());

        // Surrounding spaces are trimmed before sending and the box is cleared afterwards; a
        // reload shows that the server kept the trimmed text.
        box.setText("  thanks  ");
        r.findViewById(R.id.response_reply_send).performClick();
        waitFor(() -> rows(r).getCount() == 1);
        assertEquals("thanks", row(r, 0).content);
        assertEquals("", box.getText().toString());
        pull(r);
        assertEquals("thanks", row(r, 0).content);

        // Signed out, the reply box is disabled and tapping send asks the user to sign in;
        // confirming starts Main.
        User.logout(app);
        Response out = open(whisper);
        assertFalse(out.findViewById(R.id.response_reply_text).isEnabled());
        out.findViewById(R.id.response_reply_send).performClick();
        assertEquals("Please sign in first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(Main.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeAndUnlikeAreKeptByTheServer() throws Exception {
        signUp("ann@example.com", "secret");
        Response r = open(post("Hello"));
        View like = r.findViewById(R.id.main_timeline_cell_like);
        for (String count : new String[] {"1", "0"}) {
            // The first pass likes (count 1, selected) and the second unlikes (count 0, not
            // selected); each is checked right after the click and again after a reload from the
            // server.
            like.performClick();
            assertEquals(count, text(r, R.id.main_timeline_cell_like));
            assertEquals(count.equals("1"), like.isSelected());
            settle();
            pull(r);
            assertEquals(count, text(r, R.id.main_timeline_cell_like));
            assertEquals(count.equals("1"), like.isSelected());
        }
    }

    @Test
    public void shareSendsTheTextAndUrl() throws Exception {
        signUp("ann@example.com", "secret");
        JSONObject whisper = post("Hello");
        Response r = open(whisper);
        r.findViewById(R.id.main_timeline_cell_share).performClick();
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the whisper content, a space, then the whisper's url from the server.
        assertEquals("Hello " + whisper.getString("url"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteClosesOnlyForOwnWhisper() throws Exception {
        signUp("bob@example.com", "secret");
        JSONObject bobs = post("Bob's");
        signUp("ann@example.com", "secret");
        JSONObject anns = post("Ann's");
        String id = anns.getString("plurk_id");

        Response other = open(bobs);
        // The delete button is hidden on another user's whisper, and even a click with
        // confirmation leaves the page open.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.main_timeline_cell_delete).getVisibility());
        other.findViewById(R.id.main_timeline_cell_delete).performClick();
        confirm();
        settle();
        assertFalse(other.isFinishing());

        Response own = open(anns);
        // On the user's own whisper, a confirmed delete finishes Response with RESULT_OK, the
        // action "delete" and the whisper id, and the server no longer finds the whisper.
        own.findViewById(R.id.main_timeline_cell_delete).performClick();
        confirm();
        waitFor(own::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        assertEquals("delete", shadowOf(own).getResultIntent().getStringExtra("action"));
        assertEquals(id, shadowOf(own).getResultIntent().getStringExtra("whisper_id"));
        assertEquals("Whisper not found", call(l -> TimelineApi.getWhisper(app, id, l)).optString("error_text"));
    }

    @Test
    public void longPressCopiesAnyResponseAndDeletesOwn() throws Exception {
        signUp("ann@example.com", "secret");
        JSONObject whisper = post("Hello");
        String id = whisper.getString("plurk_id");
        call(l -> TimelineApi.replyWhisper(app, id, "by ann", l));
        signUp("bob@example.com", "secret");
        call(l -> TimelineApi.replyWhisper(app, id, "by bob", l));
        // The second account is the one signed in, so the first reply is another user's and the
        // second is its own.
        Response r = open(whisper);

        // Another user's reply offers only copy, which puts its text on the clipboard and shows a
        // toast.
        ShadowAlertDialog items = longPress(r, 0);
        assertEquals(1, items.getItems().length);
        items.clickOnItem(0);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("by ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied.", lastToast());

        // The user's own reply offers a second item, delete; confirming it removes both the row
        // and the reply on the server.
        items = longPress(r, 1);
        assertEquals(2, items.getItems().length);
        items.clickOnItem(1);
        confirm();
        waitFor(() -> rows(r).getCount() == 1);
        assertEquals("by ann", row(r, 0).content);
        JSONArray left = call(l -> TimelineApi.getWhisper(app, id, l)).getJSONArray("responses");
        assertEquals(1, left.length());
        assertEquals("by ann", left.getJSONObject(0).getString("content"));
    }

    /**
     * Sets the last known GPS location that Compose can read.
     */
    void giveFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.25);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Parses the whisper JSON that Compose returns in its result intent.
     */
    static JSONObject posted(Compose c) throws Exception {
        return new JSONObject(shadowOf(c).getResultIntent().getStringExtra("whisper"));
    }

    /**
     * Posts a whisper as the signed-in user and returns the server's JSON for it.
     */
    JSONObject post(String text) throws Exception {
        return call(l -> TimelineApi.addWhisper(app, text, "", "", l));
    }

    /**
     * Reads the cached list, puts the whisper into it, then opens Response on the whisper's id and
     * lets its first load finish.
     */
    Response open(JSONObject whisper) throws Exception {
        Timeline.getListWhispers(app);
        Timeline.putWhisper(app, Whisper.parse(app, whisper));
        Intent intent = new Intent(app, Response.class).putExtra(Response.WHISPER_ID, whisper.getString("plurk_id"));
        Response r = Robolectric.buildActivity(Response.class, intent).setup().get();
        settle();
        return r;
    }

    static ListView list(Response r) {
        // The pull-to-refresh view wraps the real ListView.
        return ((PullToRefreshListView) r.findViewById(R.id.response_list)).getRefreshableView();
    }

    static BaseAdapter rows(Response r) {
        // The list adapter is wrapped with a header, so the rows come from the inner adapter.
        return (BaseAdapter) ((HeaderViewListAdapter) list(r).getAdapter()).getWrappedAdapter();
    }

    static Whisper row(Response r, int i) {
        // Each row view carries its Whisper as its tag, so building row i returns the data shown
        // there.
        return (Whisper) rows(r).getView(i, null, list(r)).getTag();
    }

    static ShadowAlertDialog longPress(Response r, int i) {
        // The ListView counts a header row before the adapter's rows, so row i sits at position i
        // + 1.
        list(r).getOnItemLongClickListener().onItemLongClick(list(r), rows(r).getView(i, null, list(r)), i + 1, i);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static void pull(Response r) throws Exception {
        // Calls the view's private refresh listener by reflection, doing what a pull gesture
        // would, then settles the reload.
        PullToRefreshListView view = r.findViewById(R.id.response_list);
        ((PullToRefreshBase.OnRefreshListener<ListView>) field(PullToRefreshBase.class, "mOnRefreshListener").get(view)).onRefresh(view);
        settle();
    }

    /**
     * True if any log line under the Tracker tag contains the given text.
     */
    static boolean tracked(String text) {
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The coordinates the server got with the app's post. */
    String sentFix(String whisperId) throws Exception {
        // Reads the server's private map of whispers by id through reflection, then joins the
        // stored post's latitude and longitude fields with a slash.
        Object post = ((Map<?, ?>) field(ApiServer.class, "whispers").get(server)).get(whisperId);
        return field(post.getClass(), "latitude").get(post) + "/" + field(post.getClass(), "longitude").get(post);
    }
}
