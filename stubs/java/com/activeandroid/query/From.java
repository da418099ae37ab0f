// Stand-in for com.activeandroid.query.From (the ActiveAndroid ORM), which no registry here
// serves: the DELETE built by Delete, run on ActiveAndroid's SQLite database with its where
// arguments bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class From {

    private final Class<? extends Model> mType;
    private String mWhere;
    private Object[] mArgs = new Object[0];

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = args;
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("DELETE FROM " + mType.getSimpleName()
                + (mWhere == null ? "" : " WHERE " + mWhere), mArgs);
    }
}
