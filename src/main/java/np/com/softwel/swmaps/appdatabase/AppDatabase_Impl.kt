/*
 * Supplies Room with the concrete database: the schema and open callbacks come from
 * AppDatabaseOpenDelegate, change tracking covers the five tables listed below, and each DAO
 * accessor hands out one instance that is built on its first call. The open delegate calls back
 * into initInvalidationTracker once a connection exists. No type converters or auto-migrations are
 * registered.
 */
package np.com.softwel.swmaps.appdatabase

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.database.gnss.AppDatabaseOpenDelegate
import app.database.gnss.CrsDefinitionDao_Impl
import app.database.gnss.DatabaseFactory
import app.database.gnss.GnssInstrumentConnectionRecordDao_Impl
import app.database.gnss.GnssInstrumentModelDaoImpl
import app.database.gnss.GnssLogFileRecordDaoImpl
import app.database.gnss.NtripDao_Impl
import kotlin.reflect.KClass

/**
 * The implementation Room looks up by name for [AppDatabase]. Each DAO is built once, on first
 * use, by DatabaseFactory; the schema lives in AppDatabaseOpenDelegate.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Each lazy passes its own index to DatabaseFactory, and the matching accessor below casts the
     * result. An index that yields another DAO type therefore fails with ClassCastException on
     * first access. Kotlin's default lazy is synchronized, so concurrent first calls still build
     * only one instance.
     */
    private val _gnssInstrumentModelDao: Lazy<Any?> = lazy { DatabaseFactory(this, 0).invoke() }

    private val _gnssInstrumentConnectionRecordDao: Lazy<Any?> = lazy { DatabaseFactory(this, 1).invoke() }

    private val _ntripDao: Lazy<Any?> = lazy { DatabaseFactory(this, 2).invoke() }

    private val _gnssLogFileRecordDao: Lazy<Any?> = lazy { DatabaseFactory(this, 3).invoke() }

    private val _crsDefinitionDao: Lazy<Any?> = lazy { DatabaseFactory(this, 4).invoke() }

    override fun createOpenDelegate(): RoomOpenDelegate = AppDatabaseOpenDelegate(this)

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // These names are the set of tables the tracker watches, and a table left out would not
        // notify observers when it changes. Both maps are empty, so no shadow tables or views are
        // tracked.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "GnssInstrumentModel",
            "NtripClientCredentials", "GnssInstrumentConnectionRecord", "GnssLogFileRecord", "CrsDefinition")
    }

    override fun clearAllTables() {
        // The false argument tells Room that these tables need no foreign-key handling while they
        // are cleared.
        super.performClear(false, "GnssInstrumentModel", "NtripClientCredentials",
            "GnssInstrumentConnectionRecord", "GnssLogFileRecord", "CrsDefinition")
    }

    /** Lets the open delegate, which is not a subclass, reach the protected tracker setup. */
    internal fun initInvalidationTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Every DAO maps to an empty list, so none of them requires a type converter.
        _typeConvertersMap.put(GnssInstrumentModelDaoImpl::class, emptyList())
        _typeConvertersMap.put(GnssInstrumentConnectionRecordDao_Impl::class, emptyList())
        _typeConvertersMap.put(NtripDao_Impl::class, emptyList())
        _typeConvertersMap.put(GnssLogFileRecordDaoImpl::class, emptyList())
        _typeConvertersMap.put(CrsDefinitionDao_Impl::class, emptyList())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
        emptyList()

    override fun instrumentModelsDao(): GnssInstrumentModelDaoImpl = _gnssInstrumentModelDao.value as GnssInstrumentModelDaoImpl

    override fun gnssInstrumentConnectionRecordDao(): GnssInstrumentConnectionRecordDao_Impl =
        _gnssInstrumentConnectionRecordDao.value as GnssInstrumentConnectionRecordDao_Impl

    override fun ntripClientDao(): NtripDao_Impl = _ntripDao.value as NtripDao_Impl

    override fun logFileDao(): GnssLogFileRecordDaoImpl = _gnssLogFileRecordDao.value as GnssLogFileRecordDaoImpl

    override fun crsDefinitionDao(): CrsDefinitionDao_Impl = _crsDefinitionDao.value as CrsDefinitionDao_Impl
}
