/*
 * Lazily creates one DAO for the given database, chosen by index. Index 0 gives
 * GnssInstrumentModelDaoImpl, 1 the connection record DAO, 2 NtripDao_Impl and 3 the log file
 * record DAO.
 */
package app.database.gnss;

import kotlin.jvm.functions.Function0;

import np.com.softwel.swmaps.appdatabase.AppDatabase_Impl;

public final class DatabaseFactory implements Function0 {
    public final int index;
    public final AppDatabase_Impl database;

    public DatabaseFactory(AppDatabase_Impl database, int index) {
        this.index = index;
        this.database = database;
    }

    @Override
    public final Object invoke() {
        int index = this.index;
        AppDatabase_Impl database = this.database;
        switch (index) {
            case 0:
                return new GnssInstrumentModelDaoImpl(database);
            case 1:
                return new GnssInstrumentConnectionRecordDao_Impl(database);
            case 2:
                return new NtripDao_Impl(database);
            case 3:
                return new GnssLogFileRecordDaoImpl(database);
            // Every other index, negative ones included, falls through to the CRS definition DAO,
            // so index 4 gives the same kind of result as index 99.
            default:
                return new CrsDefinitionDao_Impl(database);
        }
    }
}
