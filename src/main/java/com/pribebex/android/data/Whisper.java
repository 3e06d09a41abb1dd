/*
 * Holds one timeline item, mapped by OrmLite annotations to the "whisper" table, plus in-memory
 * fields for ads and responses. The parse methods build instances from server JSON and keep the
 * raw JSON string. get, saveOrUpdate and delete all go through DBHelper's shared DAO.
 * getSpannableContent turns emoticon text into image spans, caches the result on the instance and
 * loads the emoticon tables once per process. equals matches by whisperId ignoring case, and
 * Timeline's indexOf and remove depend on it.
 */
package com.pribebex.android.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pribebex.android.R;
import com.pribebex.android.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

@DatabaseTable(tableName = "whisper")
public class Whisper {

    /**
     * The primary key, which createOrUpdate uses to choose between insert and update.
     */
    @DatabaseField(id = true)
    public String whisperId;
    @DatabaseField
    public boolean myWhisper;
    @DatabaseField
    public boolean isLiked;
    @DatabaseField
    public int distance;
    @DatabaseField
    public int responseCount;
    @DatabaseField
    public String source;
    @DatabaseField
    public Date posted;
    /**
     * Timeline loads stored rows sorted on this column, newest first.
     */
    @DatabaseField
    public Date updated;
    @DatabaseField
    public String content;
    @DatabaseField
    public String url;
    @DatabaseField
    public String strPosted;
    @DatabaseField
    public String lang;
    @DatabaseField
    public int favoriteCount;
    @DatabaseField
    public boolean isShown;
    @DatabaseField
    public String jsonObject;

    public JSONObject ad;

    //comment
    public String responseId;
    public String handle;
    public boolean myResponse;

    /**
     * Every other field keeps its default, including a null whisperId and source.
     */
    public static Whisper parseAd(Context context, JSONObject jsonObject) {
        Whisper whisper = new Whisper();
        whisper.ad = jsonObject;
        return whisper;
    }

    public static List<Whisper> parse(Context context, JSONArray jsonArray) {
        List<Whisper> whispers = new ArrayList<Whisper>();

        // Starts one past the last index, where optJSONObject gives null and the item is skipped.
        // Walking backwards and inserting at 0 keeps input order: for [a,b], b is added and then a
        // goes in front, giving [a,b]. Items with no plurk_id are dropped.
        for (int i = jsonArray.length(); i >= 0; i--) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {
                Whisper item = Whisper.parse(context, json);
                if (!item.whisperId.isEmpty()) {
                    whispers.add(0, item);
                }
            }
        }
        return whispers;
    }

    public static Whisper parse(Context context, JSONObject jsonObject) {
        Whisper whisper = new Whisper();
        whisper.whisperId = jsonObject.optString("plurk_id", "");
        whisper.lang = jsonObject.optString("lang", "");
        // -1 marks a missing distance.
        whisper.distance = jsonObject.optInt("distance", -1);
        whisper.isLiked = jsonObject.optBoolean("is_liked", false);
        whisper.responseCount = jsonObject.optInt("response_count", 0);
        whisper.myWhisper = jsonObject.optBoolean("my_whisper", false);
        whisper.content = jsonObject.optString("content", "");
        whisper.source = jsonObject.optString("source", "");
        whisper.favoriteCount = jsonObject.optInt("favorite_count", 0);
        whisper.url = jsonObject.optString("url", "");

        whisper.posted = DateUtils.serverString2ServerDate(jsonObject.optString("posted", ""));
        PrettyTime p = new PrettyTime(Locale.getDefault());
        // PrettyTime renders relative text in the device locale. It is fixed at parse time and
        // does not age.
        whisper.strPosted = p.format(whisper.posted);

        // Timeline.putWhisper overwrites this stamp, with now for unseen ids and with the stored
        // value for known ones.
        whisper.updated = new Date();
        whisper.jsonObject = jsonObject.toString();
        whisper.isShown = false;

        // comment
        whisper.responseId = jsonObject.optString("id", "");
        whisper.handle = jsonObject.optString("handle", "");
        whisper.myResponse = jsonObject.optBoolean("my_response", false);
        return whisper;
    }

    public static Whisper get(Context context, String whisperId){
        Whisper whisper = null;
        try {
            Dao<Whisper, String> dao = DBHelper.getInstance(context).getWhisperDao();
            // Returns null when no row has this id, and also on an SQLException.
            whisper = dao.queryForId(whisperId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return whisper;
    }

    public void saveOrUpdate(Context context) {

        try {
            Dao<Whisper, String> dao = DBHelper.getInstance(context).getWhisperDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(Context context) {
        try {
            Dao<Whisper, String> dao = DBHelper.getInstance(context).getWhisperDao();
            dao.delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instances come only from the parse methods, parseAd or the DAO.
     */
    private Whisper() {
    }

    public SpannableStringBuilder getSpannableContent(Context context){
        // Built once and cached, so a later change to content is not reflected.
        if (null == spannableContent) {
            initEmoticons(context);
            spannableContent = new SpannableStringBuilder();
            spannableContent.append(content);

            int start;
            Resources res = context.getResources();
            // emoticons[i] is paired with emoResources[i], so the string array and the drawable
            // list must be in the same order.
            for (int index = 0; index < emoticons.length; index++) {
                String emoticon = emoticons[index];
                start = 0;
                while (-1 != start) {
                    // The search resumes after each match, so overlapping matches are skipped. For
                    // ";) hi ;)" with ";)", spans cover 0–2 and 6–8. Each match decodes its own
                    // bitmap.
                    start = content.indexOf(emoticon, start);
                    if (-1 != start) {
                        Bitmap bitmap = BitmapFactory.decodeResource(res, emoResources[index]);
                        ImageSpan imageSpan = new ImageSpan(context, bitmap);
                        spannableContent.setSpan(imageSpan, start, start + emoticon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        start += emoticon.length();
                        // A match that ends the text stops the scan for this emoticon.
                        if (start >= content.length()) {
                            break;
                        }
                    }

                }
            }
        }
        return spannableContent;
    }

    private static synchronized void initEmoticons(Context context){
        // Checking both arrays makes the first caller fill them, and the method lock stops two
        // threads filling them at once.
        if (null == emoticons || null == emoResources) {
            emoticons = context.getResources().getStringArray(R.array.emoticon);
            emoResources = new int[] {
                    R.drawable.emoticon_wink,
                    R.drawable.emoticon_sick,
                    R.drawable.emoticon_blush,
                    R.drawable.emoticon_tongue,
                    R.drawable.emoticon_surprised,
                    R.drawable.emoticon_smile,
                    R.drawable.emoticon_sad,
                    R.drawable.emoticon_lol,
                    R.drawable.emoticon_joyful,
                    R.drawable.emoticon_woot,
                    R.drawable.emoticon_angry,
                    R.drawable.emoticon_grin,
                    R.drawable.emoticon_crying,
                    R.drawable.emoticon_kiss,
                    R.drawable.emoticon_heart,
                    R.drawable.emoticon_flower,
                    R.drawable.emoticon_broken_heart,
                    R.drawable.emoticon_cool,
                    R.drawable.emoticon_coffee,
                    R.drawable.emoticon_beer,
                    R.drawable.emoticon_sleeping,
                    R.drawable.emoticon_goal,
                    R.drawable.emoticon_ninja};
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean isSimilar = false;

        if (null != o && o instanceof Whisper) {
            // Two whispers with ids that differ only in case count as equal.
            isSimilar = whisperId.equalsIgnoreCase(((Whisper)o).whisperId);
        }
        return isSimilar;
    }

    private static String[] emoticons;
    private static int[] emoResources;
    private SpannableStringBuilder spannableContent;
}
