/*
 * Opens the cameras.db SQLite database and has Cupboard build its schema. Tables for the entity
 * classes registered with Cupboard are created on first open, and on a version change they are
 * dropped and rebuilt.
 */
package org.cyberix.android.app.smart_home.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class CamerasDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "cameras.db";

    public CamerasDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from any older version discards every stored row and migrates nothing, so the
        // tables must be refilled afterwards.
        cupboard().withDatabase(db).dropAllTables();
        cupboard().withDatabase(db).createTables();

    }
}
