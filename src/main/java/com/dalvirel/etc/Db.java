/*
 * Stores chat messages in a local SQLite table, with each row scoped by an environment key and a
 * username. A nested SQLiteOpenHelper creates the schema by running the statements of a bundled
 * SQL asset; on a version change it drops the table and runs the asset again. getInstance hands
 * out one shared Db that is opened on first use, and the query methods all read or write the
 * message table through that open database. Deletion only sets a flag, and only the message list
 * respects it.
 */
package com.dalvirel.etc;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvirel.model.OtipoMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Db {

    private static final String DATABASE_NAME = "data";

    /* the database version */
    private static final int DATABASE_VERSION = 10;

    private static final String TAG = "data";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Shared instance, set by getInstance on its first call.
     */
    static Db dbInstance;


    /**
     * Opens or creates the database file named DATABASE_NAME and builds its schema from the
     * assets.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file doesn't exist yet; the table layout lives in the
            // asset, not in code.
            execSqlAsset(db, "create_database.sql");
        }

        private void execSqlAsset(SQLiteDatabase db, String asset_name) {
            try {
                InputStream is = mCtx.getAssets().open(asset_name);
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                // The whole file is read before any statement runs, so an IOException means none
                // were executed; it is printed and swallowed. Statements then run in file order.
                String[] stmts = parseSqlFile(br);
                for(String stmt : stmts)
                    db.execSQL(stmt);

                Log.w(TAG, "Created DB");

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any version change, for example 9 to 10, drops the message table and recreates it,
            // so stored messages are lost.
            clean(db);
        }

        /**
         * Perform clean tables. Then recreate them
         *
         * @param db SQLiteDatabase
         */
        public void clean(SQLiteDatabase db) {
            // Only the message table is dropped before the script rebuilds the schema.
            db.execSQL("DROP TABLE IF EXISTS message");

            onCreate(db);
        }

        /**
         * Parse SQL file. Each sql command is closed by ';'
         * @param reader
         * @return Array of sql commands
         * @throws IOException
         */
        public static String[] parseSqlFile(BufferedReader reader)
                throws IOException {

            String line = null;
            StringBuilder stmt = new StringBuilder();
            String comment_pair = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if(comment_pair == null) {
                    if(line.startsWith("/*")) {
                        if(!line.endsWith("*/")) {
                            comment_pair = "/*";
                        }
                        continue;
                    } else if(line.startsWith("{")) {
                        if(!line.endsWith("}")) {
                            comment_pair = "{";
                        }
                        continue;
                    }
                    //skip notes
                    if(line.startsWith("--") || line.equals(""))
                        continue;
                    // Lines are joined with no separator, so a statement split across lines must
                    // break where no space is needed. For example, "CREATE TABLE message" followed
                    // by "(_id INTEGER" joins correctly.
                    stmt.append(line);
                    continue;
                } else if(comment_pair.equals("/*")) {
                    //we are in a comment
                    if(line.endsWith("*/"))
                        comment_pair = null;
                    continue;
                } else if(comment_pair.equals("{") && line.endsWith("}")) {
                    //we are in a comment
                    comment_pair = null;
                    continue;
                }
            }
            reader.close();

            // Every ';' ends a statement, including one inside a string literal. split drops
            // trailing empty strings, so "A;B;" yields ["A", "B"].
            return stmt.toString().split(";");
        }

    }

    public static Db getInstance(Context context) {

        // Once the instance exists, the context passed on later calls is ignored.
        if ( dbInstance == null ) {

            dbInstance = new Db(context);
            // open runs here, so callers receive a ready database.
            dbInstance.open();
        }

        return dbInstance;
    }


    public Db(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the messages database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public Db open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase triggers onCreate or onUpgrade when needed, and throws if the file
        // can't be opened.
        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public void deleteAllMessages() {
        // "WHERE 1" is true for every row, so this empties the table, including rows flagged as
        // deleted.
        this.mDb.execSQL("DELETE FROM message WHERE 1");
    }


    /**
     * List of messages by Environment sort by desc DB ID
     *
     * @param envKey
     * @param userId
     * @return
     * @throws SQLException
     */
    public List<OtipoMessage> fetchMessageList ( String envKey, String userId ) throws SQLException {

        List<OtipoMessage> list = new ArrayList<OtipoMessage>();

        String selection = "environment_id = ? AND username = ? AND deleted = '0'";

        // Rows flagged as deleted are left out. Order is by local _id, highest first.
        Cursor cursor = this.mDb.rawQuery("SELECT * FROM message WHERE " + selection + " ORDER BY _id DESC", new String[] { envKey, userId });

        if ( cursor != null ) {

            // For an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();

            while ( ! cursor.isAfterLast() ) {

                OtipoMessage otipoMessage = new OtipoMessage();

                // id takes the server's remote_id, not the local _id.
                otipoMessage.id = cursor.getInt( cursor.getColumnIndex("remote_id") );
                otipoMessage.text = cursor.getString( cursor.getColumnIndex("message") );
                otipoMessage.html = cursor.getString( cursor.getColumnIndex("html") );
                otipoMessage.to = cursor.getString( cursor.getColumnIndex("to") );
                otipoMessage.from = cursor.getString( cursor.getColumnIndex("from") );
                otipoMessage.timestamp = cursor.getString( cursor.getColumnIndex("timestamp") );
                otipoMessage.direction = cursor.getString( cursor.getColumnIndex("direction") );

                list.add(otipoMessage);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Save the message into DB
     *
     * @param m
     * @param envKey
     * @param userId
     * @return
     */
    public int insertMessage (OtipoMessage m, String envKey, String userId) {

        // "to" and "from" are SQL keywords, which is why the column names are quoted. deleted is
        // always written as 0.
        String stmt = "INSERT INTO message ('remote_id', 'message', 'html', 'to', 'from', 'timestamp', 'direction', 'environment_id', 'username', 'deleted') VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

        this.mDb.execSQL(stmt, new Object[] {
                m.id, m.text, m.html, m.to, m.from, m.timestamp, m.direction, envKey, userId
        });

        // last_insert_rowid() gives the rowid of the last insert on this connection, meaning the
        // local row just written, not m.id.
        Cursor cursor = this.mDb.rawQuery("SELECT last_insert_rowid()", null);
        cursor.moveToFirst();
        int newId = cursor.getInt(0);
        cursor.close();

        return newId;
    }

    /**
     * Mark the record as deleted in DB
     *
     * @param m
     * @param envKey
     * @param userId
     */
    public void deleteMessage (OtipoMessage m, String envKey, String userId) {

        // The row stays and only the flag changes, so fetchMessageList hides it while
        // lastMessageRemoteId and getCountMessages still include it. Every row in this scope with
        // that remote id is flagged.
        String stmt = "UPDATE message SET deleted = '1' WHERE remote_id = ? AND environment_id = ? AND username = ?";

        this.mDb.execSQL(stmt, new Object[] { m.id, envKey, userId });
    }


    /**
     * Get remote ID of last messages for the Environment
     *
     * @param envKey
     * @return
     */
    public int lastMessageRemoteId ( String envKey, String userId ) {

        // Returns 0 when the scope has no rows.
        int id = 0;

        Cursor cursor = this.mDb.rawQuery("SELECT remote_id FROM message WHERE environment_id = ? AND username = ? ORDER BY remote_id DESC LIMIT 1", new String[]{envKey, userId});
        cursor.moveToFirst();
        if ( ! cursor.isAfterLast() ) {
            id = cursor.getInt(0);
        }
        cursor.close();

        return id;
    }


    /**
     * Get the total messages number
     *
     * @param envKey
     * @return
     */
    public int getCountMessages ( String envKey, String userId ) {

        int count = 0;

        // COUNT(*) always yields exactly one row, so ORDER BY and LIMIT don't change the result.
        // The count includes rows flagged as deleted.
        Cursor cursor = this.mDb.rawQuery("SELECT COUNT(*) FROM message WHERE environment_id = ? AND username = ? ORDER BY remote_id DESC LIMIT 1", new String[]{envKey, userId});
        cursor.moveToFirst();
        if ( ! cursor.isAfterLast() ) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

}
