/*
 * Opens the app's SQLite database through OrmLite as one shared helper per process, and fetches
 * the Whisper DAO once when that helper is built. The helper creates, drops or empties the single
 * Whisper table, and every other class reaches the rows through getWhisperDao. An SQLException is
 * printed and swallowed, so a failed getDao leaves getWhisperDao returning null.
 */
package com.pribebex.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "whisper.db";
    /**
     * Raising this number runs onUpgrade, which drops the table and so discards every stored
     * whisper.
     */
    private static final int DATABASE_VERSION = 3;

    private static DBHelper instance;

    /**
     * The data access object used to interact with the Sqlite database to do C.R.U.D operations.
     */
    private Dao<Whisper, String> whisperDao = null;
    Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        try {
            // The DAO is built before any caller can reach the helper, so getWhisperDao needs no
            // lazy setup.
            whisperDao = getDao(Whisper.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

        createAllTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // The third argument tells OrmLite to ignore errors, so a missing table does not stop the
        // recreate that follows.
        dropAllTables();
        onCreate(db, connectionSource);
    }

    public Dao<Whisper, String> getWhisperDao() {

        return whisperDao;
    }

    /**
     * Synchronized so concurrent first calls build one helper. Only the first caller's context is
     * kept, and later ones are ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    public void clearAllTables() {
        try {
            // Deletes every row but keeps the table, so the DAO stays usable.
            TableUtils.clearTable(connectionSource, Whisper.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createAllTables() {
        try {
            TableUtils.createTable(connectionSource, Whisper.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void dropAllTables() {
        try {
            TableUtils.dropTable(connectionSource, Whisper.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        // getInstance keeps returning this same helper, so after close getWhisperDao returns null.
        whisperDao = null;
    }

}
