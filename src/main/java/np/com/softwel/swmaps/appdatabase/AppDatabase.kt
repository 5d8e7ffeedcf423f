/*
 * Room generates AppDatabase_Impl from this abstract class and its annotation, and each abstract
 * method returns the generated DAO for one entity. The two concrete methods are aliases that
 * return whatever their abstract counterpart returns, so either name reaches the same DAO. Any
 * change to the entity classes needs version raised, because Room compares the stored schema when
 * it opens the database.
 */
package np.com.softwel.swmaps.appdatabase

import androidx.room.Database
import androidx.room.RoomDatabase
import app.database.gnss.CrsDefinition
import app.database.gnss.CrsDefinitionDao_Impl
import app.database.gnss.GnssInstrumentConnectionRecord
import app.database.gnss.GnssInstrumentConnectionRecordDao_Impl
import app.database.gnss.GnssInstrumentModel
import app.database.gnss.GnssInstrumentModelDaoImpl
import app.database.gnss.GnssLogFileRecord
import app.database.gnss.GnssLogFileRecordDaoImpl
import app.database.gnss.NtripClientCredentials
import app.database.gnss.NtripDao_Impl

/**
 * The app-wide GNSS database (appDb.db, schema version 5): instrument models, saved NTRIP casters,
 * receiver connection records, raw log files and custom coordinate systems. AppDatabaseHolder
 * builds it; Room instantiates AppDatabase_Impl for it.
 */
@Database(
    entities = [GnssInstrumentModel::class, NtripClientCredentials::class, GnssInstrumentConnectionRecord::class,
        GnssLogFileRecord::class, CrsDefinition::class],
    version = 5
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * The accessors return the concrete generated classes rather than interfaces, so callers
     * depend on those classes directly.
     */
    abstract fun instrumentModelsDao(): GnssInstrumentModelDaoImpl

    abstract fun ntripClientDao(): NtripDao_Impl

    abstract fun gnssInstrumentConnectionRecordDao(): GnssInstrumentConnectionRecordDao_Impl

    abstract fun logFileDao(): GnssLogFileRecordDaoImpl

    abstract fun crsDefinitionDao(): CrsDefinitionDao_Impl

    /** The connection sidebar's name for [gnssInstrumentConnectionRecordDao]. */
    fun connectionRecordDao(): GnssInstrumentConnectionRecordDao_Impl = gnssInstrumentConnectionRecordDao()

    /** MainActivity's name for [logFileDao]. */
    fun gnssLogFileRecordDao(): GnssLogFileRecordDaoImpl = logFileDao()
}
