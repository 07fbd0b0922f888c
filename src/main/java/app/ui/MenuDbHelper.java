/*
 * Opens a local SQLite database at schema version 1 with one table that stores a position and an
 * enabled flag for each text id.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MenuDbHelper extends SQLiteOpenHelper {

    public MenuDbHelper(Context context) {
        super(context, "printhand_menu.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only when the database file does not exist yet.
        db.execSQL("CREATE TABLE printhand_menu (id text primary key, " +
                "position integer, " +
                "enabled integer" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
