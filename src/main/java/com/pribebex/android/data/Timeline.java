package com.pribebex.android.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory timeline mirrored into the database. The list holds display order and the map looks up
 * by whisperId; every mutator updates both and then persists.
 */
public class Timeline {

    private static List<Whisper> listWhispers;
    private static Map<String, Whisper> mapWhispers;


    /**
     * The first call loads from the database, so it must run before putAd, merge, putWhisper,
     * getWhisper or removeWhisper, which use the static collections directly.
     */
    public synchronized static List<Whisper> getListWhispers(Context context) {
        if (null != listWhispers) {
            return listWhispers;
        } else {
            init(context);
            return new ArrayList<Whisper>(listWhispers);
        }
    }

    private static void init(Context context) {
        listWhispers = Collections.synchronizedList(new ArrayList<Whisper>());
        mapWhispers = Collections.synchronizedMap(new HashMap<String, Whisper>());

        Dao<Whisper, String> dao = DBHelper.getInstance(context).getWhisperDao();
        QueryBuilder<Whisper, String> queryBuilder = dao.queryBuilder();
        // Newest "updated" first, matching putWhisper, which puts new items at the head with
        // updated set to now.
        queryBuilder.orderBy("updated", false);
        List<Whisper> dbWhispers = null;
        try {
            dbWhispers = dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query leaves an empty timeline rather than a null list.
            dbWhispers = new ArrayList<Whisper>();
        }

        for (Whisper whisper : dbWhispers) {
            listWhispers.add(whisper);
            mapWhispers.put(whisper.whisperId, whisper);
        }
    }

    /**
     * Empties the timeline held in memory, as sign-out empties the database.
     */
    public static void clear() {
        if (null != listWhispers) {
            listWhispers.clear();
            mapWhispers.clear();
        }
    }

    /**
     * Needs at least two items already in the list, or add(2) throws. The ad lands third.
     */
    public static List<Whisper> putAd(Context context, Whisper whisper) {
        listWhispers.add(2, whisper);
        return new ArrayList<Whisper>(listWhispers);
    }

    /**
     * Groups are applied new, then hot, then topic. Each non-topic insert goes to index 0, so the
     * later item ends up higher. For example, new [A,B] then hot [C] gives C,B,A,… Topic items go
     * to index 2, or last while fewer than two are held.
     */
    public static List<Whisper> merge(Context context, List<Whisper> whispers) {
        List<Whisper> listNewWhispers = new ArrayList<Whisper>();
        List<Whisper> listWhispersHot = new ArrayList<Whisper>();
        List<Whisper> listWhispersTopic = new ArrayList<Whisper>();

        int count = whispers.size();
        for (int i = 0; i < count; i++) {
            Whisper whisper = whispers.get(i);
            String source = whisper.source;
            if (source.equalsIgnoreCase("new")) {
                listNewWhispers.add(whisper);
            } else if (source.equalsIgnoreCase("hot")) {
                listWhispersHot.add(whisper);
            } else if (source.equalsIgnoreCase("topic")) {
                listWhispersTopic.add(whisper);
            } else {
                // Any unknown or empty source is handled as "new".
                listNewWhispers.add(whisper);
            }
        }

        count = listNewWhispers.size();
        for (int i = 0; i < count; i++) {
            Whisper whisper = listNewWhispers.get(i);
            putWhisper(context, whisper);
        }

        count = listWhispersHot.size();
        for (int i = 0; i < count; i++) {
            Whisper whisper = listWhispersHot.get(i);
            putWhisper(context, whisper);
        }

        count = listWhispersTopic.size();
        for (int i = 0; i < count; i++) {
            Whisper whisper = listWhispersTopic.get(i);
            putWhisper(context, whisper);
        }

        return new ArrayList<Whisper>(listWhispers);
    }

    /**
     * For a whisperId that is not in the map, the whisper is stamped now and inserted at the top
     * (topic: third, or last while fewer than two are held). For a known whisperId, it replaces
     * the old entry and keeps that entry's isShown and updated.
     */
    public static List<Whisper> putWhisper(Context context, Whisper newWhisper) {

        Whisper existWhisper = mapWhispers.get(newWhisper.whisperId);

        if (null == existWhisper) {
            newWhisper.updated = new Date();

            if (newWhisper.source.equalsIgnoreCase("topic")) {
                listWhispers.add(Math.min(2, listWhispers.size()), newWhisper);
            } else {
                listWhispers.add(0, newWhisper);
            }

            mapWhispers.put(newWhisper.whisperId, newWhisper);
            newWhisper.saveOrUpdate(context);

        } else {
            newWhisper.isShown = existWhisper.isShown;

            int index = listWhispers.indexOf(existWhisper);
            // If the map has the id but the list does not, nothing is replaced or saved.
            if (-1 != index) {

                listWhispers.remove(index);
                mapWhispers.remove(existWhisper.whisperId);


                newWhisper.updated = existWhisper.updated;

                if (newWhisper.source.equalsIgnoreCase("topic")) {
                    listWhispers.add(Math.min(2, listWhispers.size()), newWhisper);
                } else {
                    // Re-inserting at the freed index keeps the item's position. Only topic items
                    // move to index 2 (or last).
                    listWhispers.add(index, newWhisper);
                }

                mapWhispers.put(newWhisper.whisperId, newWhisper);
                newWhisper.saveOrUpdate(context);
            }
        }

        return new ArrayList<Whisper>(listWhispers);
    }

    /**
     * Returns null for an unknown id.
     */
    public static Whisper getWhisper(String whisperId) {

        return mapWhispers.get(whisperId);
    }

    public static List<Whisper> removeWhisper(Context context, String whisperId) {
        Whisper whisper = mapWhispers.get(whisperId);

        if (null != whisper) {
            // List removal matches by Whisper.equals, so the whisperId comparison ignores case.
            listWhispers.remove(whisper);
            mapWhispers.remove(whisper.whisperId);
            whisper.delete(context);
        }

        return new ArrayList<Whisper>(listWhispers);
    }
}
