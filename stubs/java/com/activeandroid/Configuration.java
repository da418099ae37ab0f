// Stand-in for com.activeandroid.Configuration (the ActiveAndroid ORM), which no registry here
// serves: the database name, version and model classes that ActiveAndroid.initialize opens.
package com.activeandroid;

import android.content.Context;

public class Configuration {

    final Context context;
    final String databaseName;
    final int databaseVersion;
    final Class<? extends Model>[] modelClasses;

    private Configuration(Builder b) {
        context = b.context;
        databaseName = b.databaseName;
        databaseVersion = b.databaseVersion;
        modelClasses = b.modelClasses;
    }

    public static class Builder {
        private final Context context;
        private String databaseName;
        private int databaseVersion = 1;
        private Class<? extends Model>[] modelClasses;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        @SafeVarargs
        public final Builder setModelClasses(Class<? extends Model>... modelClasses) {
            this.modelClasses = modelClasses;
            return this;
        }

        /**
         * An unset database name and unset model classes stay null here, while the library's
         * create fills them from the manifest's meta-data or a default name.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
