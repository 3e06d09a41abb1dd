/*
 * Exercises the Timeline cache of whispers: parsing server JSON into Whisper objects, merging
 * pages into a fixed order, placing an ad, replacing and removing whispers, keeping the list
 * across restarts until logout, and turning emoticon codes into image spans. Whispers are built
 * through whisper() and compared as comma-joined ids through ids().
 */
package com.pribebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.pribebex.android.data.Timeline;
import com.pribebex.android.data.User;
import com.pribebex.android.data.Whisper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules of the timeline cache that the launcher, Response and sign out rest on.
 */
public class TimelineCacheTest extends AppCase {

    /**
     * Builds one whisper through Whisper.parse; the source value decides where merge places it.
     */
    private Whisper whisper(String id, String source, String content) throws Exception {
        return Whisper.parse(app, new JSONObject().put("plurk_id", id).put("source", source).put("content", content)
                .put("posted", "Wed, 16 Dec 2026 10:00:00 GMT"));
    }

    private static String ids(List<Whisper> whispers) {
        List<String> ids = new ArrayList<String>();
        for (Whisper whisper : whispers) {
            // Ads print as "ad" so that their place can be checked in the expected id strings.
            ids.add(whisper.ad != null ? "ad" : whisper.whisperId);
        }
        return String.join(",", ids);
    }

    @Test
    public void parseKeepsOrderAndDropsEntriesWithoutId() throws Exception {
        // org.json accepts single-quoted strings; the entry without plurk_id and the bare string
        // are dropped, leaving a and then b.
        JSONArray json = new JSONArray("[{'plurk_id':'a','posted':'Wed, 16 Dec 2026 10:00:00 GMT'},"
                + "{'content':'no id','posted':'Wed, 16 Dec 2026 10:00:00 GMT'},'text',"
                + "{'plurk_id':'b','posted':'Wed, 16 Dec 2026 10:00:00 GMT'}]");
        assertEquals("a,b", ids(Whisper.parse(app, json)));
    }

    @Test
    public void mergePutsNewThenHotOnTopAndTopicThird() throws Exception {
        List<Whisper> page = new ArrayList<Whisper>();
        page.add(whisper("A", "new", "a"));
        page.add(whisper("C", "hot", "c"));
        page.add(whisper("T", "topic", "t"));
        page.add(whisper("B", "new", "b"));
        page.add(whisper("D", "", "d"));
        // Worked order for this page: hot C on top, then D with an empty source, topic T third,
        // then the new ones with B above A.
        assertEquals("C,D,T,B,A", ids(Timeline.merge(app, page)));

        // A known whisper is replaced where it stands and keeps its time.
        Whisper old = Timeline.getWhisper("A");
        List<Whisper> again = new ArrayList<Whisper>();
        again.add(whisper("A", "new", "a, edited"));
        assertEquals("C,D,T,B,A", ids(Timeline.merge(app, again)));
        assertEquals("a, edited", Timeline.getWhisper("A").content);
        assertEquals(old.updated, Timeline.getWhisper("A").updated);

        // putAd inserts the ad third and pushes T down one place; removing B leaves the ad where
        // it is.
        assertEquals("C,D,ad,T,B,A", ids(Timeline.putAd(app, Whisper.parseAd(app, new JSONObject()))));
        assertEquals("C,D,ad,T,A", ids(Timeline.removeWhisper(app, "B")));
    }

    @Test
    public void topicLandsLastWhileFewerThanTwoAreHeld() throws Exception {
        List<Whisper> page = new ArrayList<Whisper>();
        page.add(whisper("T", "topic", "t"));
        // With a single whisper held, the topic cannot go third and stays last; putWhisper with
        // the same id replaces it in place.
        assertEquals("T", ids(Timeline.merge(app, page)));
        assertEquals("T", ids(Timeline.putWhisper(app, whisper("T", "topic", "t, edited"))));
        assertEquals("t, edited", Timeline.getWhisper("T").content);
    }

    @Test
    public void cacheLastsAcrossStartsUntilSignOut() throws Exception {
        for (String id : new String[] {"1", "2", "3"}) {
            Timeline.putWhisper(app, whisper(id, "new", "text " + id));
            // The pause gives each whisper its own time, so the order after a restart is newest
            // first.
            Thread.sleep(5); // each its own time
        }
        Timeline.putAd(app, Whisper.parseAd(app, new JSONObject()));
        Timeline.removeWhisper(app, "2");

        restart();
        // After a restart only whispers survive: the ad and the removed 2 are gone, leaving 3 and
        // then 1.
        assertEquals("3,1", ids(Timeline.getListWhispers(app)));
        assertEquals("text 1", Timeline.getWhisper("1").content);

        User.logout(app);
        restart();
        // Logout wipes the stored list, so a restart finds it empty and lookups return null.
        assertEquals("", ids(Timeline.getListWhispers(app)));
        assertNull(Timeline.getWhisper("1"));
    }

    @Test
    public void emoticonsShowAsImages() throws Exception {
        String[] codes = app.getResources().getStringArray(R.array.emoticon);
        assertEquals(23, codes.length);
        // Three codes in all, the first code twice and the last of the 23 once, so three spans are
        // expected.
        String content = "hi " + codes[0] + " and " + codes[0] + codes[22];
        SpannableStringBuilder text = whisper("1", "new", content).getSpannableContent(app);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        for (ImageSpan span : spans) {
            // Span bounds index straight into content because the spannable text keeps the
            // content's characters at the same offsets.
            String code = content.substring(text.getSpanStart(span), text.getSpanEnd(span));
            assertTrue(code, code.equals(codes[0]) || code.equals(codes[22]));
        }
    }
}
