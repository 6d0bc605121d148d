/*
 * Opens the app's local SQLite database and builds its schema from an SQL script stored in the
 * assets. The constructor reads the script named by the newest DbVersion entry and flattens it
 * into one line. It keeps the result in memory so onCreate can run it when the database file does
 * not exist yet. The schema version given to the framework comes from the same entry, so the
 * number and the script stay paired.
 */
package com.calnovex.watchappstore.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppDataOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "data.db";

    private final String createDBScript;

    public AppDataOpenHelper(Context context) {
        super(context, DB_NAME, null, DbVersion.LATEST.version);
        // The script is read here rather than in onCreate, so a missing or unreadable asset fails
        // the constructor with a RuntimeException.
        createDBScript = loadScript(context, DbVersion.LATEST.sqlScriptFile);
    }

    // Reads the asset script and joins its trimmed lines with single spaces.
    private String loadScript(Context context, String sqlScriptFile) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(context.getAssets().open(sqlScriptFile)));
            StringBuilder total = new StringBuilder();
            String line;
            String sep = "";
            while ((line = r.readLine()) != null) {
                line = line.trim();
                total.append(sep).append(line);
                sep = " ";
            }
            return total.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createDBScript);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
