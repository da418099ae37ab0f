// Stand-in for com.activeandroid.ActiveAndroid (the ActiveAndroid ORM), which no registry here
// serves: keeps the lock SDK's local database in real SQLite (android.database.sqlite), one table
// per model class (see Model), created by initialize.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

public final class ActiveAndroid {

    private static SQLiteDatabase sDatabase;

    /** Opens the configured database, creating the models' tables where missing. */
    public static void initialize(final Configuration configuration) {
        sDatabase = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> type : configuration.modelClasses) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                            .append(type.getSimpleName()).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field f : Model.columns(type)) {
                        sql.append(", ").append(f.getName()).append(' ').append(Model.sqlType(f.getType()));
                    }
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        }.getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }
}
