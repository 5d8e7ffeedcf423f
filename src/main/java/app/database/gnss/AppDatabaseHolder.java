package app.database.gnss;

import androidx.room.Room;

import app.context.ProjectHelper;

import np.com.softwel.swmaps.appdatabase.AppDatabase;

// Helper class to hold a singleton instance of the AppDatabase
public abstract class AppDatabaseHolder {
    /**
     * Built once when the class loads and shared from then on.
     */
    public static final AppDatabase database;

    /** The same instance under the names other screens use. */
    public static final AppDatabase db;
    public static final AppDatabase instance;

    static {
        // Queries may run on the main thread. A schema change without a migration drops and
        // recreates the data.
        database = (AppDatabase) Room.databaseBuilder(ProjectHelper.getAppContext(), AppDatabase.class, "appDb.db").allowMainThreadQueries().fallbackToDestructiveMigration(true).build();
        db = database;
        instance = database;
    }

    public static AppDatabase getInstance() {
        return database;
    }

    public static CrsDefinitionDao_Impl crsDefDao() {
        return database.crsDefinitionDao();
    }
}
