/*
 * Refreshes map or point data in a coroutine, chosen by kind. Kind 0 reloads each TrackLayer and
 * refreshes each GeomOverlay while holding the layers lock. It then notifies listeners on the main
 * thread through SyncLambda. Kind 1 collects a flow to completion. The default branch recomputes
 * geoid values for every stored point inside one database transaction, then runs GnssSwitchJob(2)
 * on the main thread.
 */
package app.feature

import app.callbacks.requireValue
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.callbacks.UnitFormatter
import app.geo.GeoUtils
import app.files.GeoidManager
import app.gnss.GnssSwitchJob
import app.overlay.GeomOverlay
import app.map.overlay.TrackLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

class PointsRefreshLambda(private val receiver: Any?, private val kind: Int) : suspend (CoroutineScope) -> Unit {

    /**
     * Kind 2 matches no explicit branch, so this constructor selects the geoid recomputation in
     * the else branch.
     */
    constructor() : this(null, 2)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val layerTileProvider = receiver as LayerTileProvider
                synchronized(layerTileProvider.layers) {
                    for (mapLayer in layerTileProvider.layers) {
                        if (mapLayer is TrackLayer) {
                            mapLayer.reload()
                        } else if (mapLayer is GeomOverlay) {
                            (mapLayer as GeomOverlay).refresh()
                        }
                    }
                }
                // Listeners are notified after the lock is released; SyncLambda kind 3 only calls
                // notifyLayersChanged.
                withContext(Dispatchers.Main, SyncLambda(layerTileProvider, 3))
            }
            1 -> {
                val flow = receiver as Flow<*>
                // This suspends until the flow completes, and every emitted value is discarded.
                flow.collect()
            }
            else -> {
                val liveData = LoadingDialogs.openProject
                // requireValue is used only when the open project's current value is null.
                var projectDatabase = liveData.value as ProjectDatabase?
                if (projectDatabase == null) {
                    projectDatabase = liveData.requireValue() as ProjectDatabase
                }

                // Recompute geoid separation and orthometric height of every stored point
                projectDatabase.beginTransaction()
                // setTransactionSuccessful runs only if every point saves without throwing, while
                // endTransaction runs either way.
                try {
                    val cursor = projectDatabase.rawQuery("SELECT rowid,* FROM points")
                    val validPoints = GeoUtils.readValidPoints(cursor)
                    for (trackPoint in validPoints) {
                        val lat = trackPoint.lat
                        val lon = trackPoint.lon
                        val geoidSeparation = GeoidManager.geoidModel.undulationAt(lat, lon)
                        // The orthometric height is derived from the point's stored elevation at
                        // its own latitude and longitude.
                        trackPoint.orthoHeight = GeoidManager.geoidModel.toOrthometric(lat, lon, trackPoint.elv)
                        // The separation is stored as text formatted by the shared three-decimal
                        // formatter, not as a number.
                        val threeDecStr = UnitFormatter.threeDecimalFormat.format(geoidSeparation)
                        trackPoint.setGeoidDifference(threeDecStr)
                        trackPoint.save(projectDatabase)
                    }
                    projectDatabase.setTransactionSuccessful()
                } finally {
                    projectDatabase.endTransaction()
                }
                // This is reached only after the transaction has ended without an exception.
                withContext(Dispatchers.Main) { GnssSwitchJob(2).run() }
            }
        }
    }
}
