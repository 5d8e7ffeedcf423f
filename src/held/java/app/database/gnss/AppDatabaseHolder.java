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

    static {
        // Queries may run on the main thread. A schema change without a migration drops and
        // recreates the data.
        database = (AppDatabase) Room.databaseBuilder(ProjectHelper.getAppContext(), AppDatabase.class, "appDb.db").allowMainThreadQueries().fallbackToDestructiveMigration(true).build();
    }
}
