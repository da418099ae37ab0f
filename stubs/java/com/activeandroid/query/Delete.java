// Stand-in for com.activeandroid.query.Delete (the ActiveAndroid ORM), which no registry here
// serves: starts a DELETE on a model's table; see From.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
