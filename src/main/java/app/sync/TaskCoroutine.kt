/*
 * Runs one background job chosen by taskId, casting provider and payload to whatever that job
 * expects, so a mismatched type ends in a ClassCastException. Job 0 passes received Bluetooth
 * bytes on, and jobs 1 to 3 register a feature layer with a layer manager. Job 4 unzips an archive
 * into the cache and copies its project and photos into the projects directory, and job 5 redraws
 * the location marker and accuracy circle for a GNSS fix. Any other id deletes a layer's features
 * from the open project and removes the layer.
 */
package app.sync

import app.callbacks.requireValue
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import app.callbacks.FileUtils
import app.callbacks.LoadingDialogs
import app.callbacks.Prefs
import app.callbacks.StorageDirs
import app.data.model.FeatureLayer
import app.db.ProjectCopier
import app.db.ProjectDatabase
import app.db.ProjectStore
import app.util.DisplayScale
import app.geo.GeoUtils
import app.gnss.GnssFix
import app.gnss3.FixType
import app.welvilix.LayersSidebarFragment
import app.map.editor.MapEditController
import app.map4.LocationTracker
import app.map4.MapViewModel
import app.quadevan.FeatureListSidebarFragment
import app.quadevan.RecordFeatureSidebarFragment
import tracking.TrackRecorder
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import np.com.softwel.swmaps.App
import np.com.softwel.swmaps.MainActivity

/**
 * Body of one of the app's background coroutine tasks, chosen by [taskId].
 * Task 4 returns whether a project archive was imported; the others return [Unit].
 */
class TaskCoroutine(val taskId:Int, val provider:Any?, val payload:Any?) {

    suspend fun run(): Any? {
        when (taskId) {
            // provider is the BluetoothDeviceLink that received the chunk and payload the raw
            // bytes; nothing happens when the link has no listener.
            0 -> (provider as BluetoothDeviceLink).listener?.onData(payload as ByteArray)
            1 -> (provider as MainActivity).also {
                it.mapViewModel.layerManager.addListener(payload as FeatureLayer)
                // After the layer is registered, the record sidebar opens with empty layerId and
                // featureId arguments.
                it.openSidebarFragment(RecordFeatureSidebarFragment().apply { arguments = Bundle().apply { putString("layerId", "") ; putString("featureId", "")} })
            }
            2 -> (provider as LayersSidebarFragment).viewModel.layerManager.addListener(payload as FeatureLayer)
            3 -> (provider as MapEditController).map.layerManager.addListener(payload as FeatureLayer)
            4 -> {
                var tmpDir: File? = null

                // payload must be a Uri whose path names a zip file; a null path or a stream that
                // cannot be opened makes this job return false.
                val zipPath = (payload as Uri).path
                if (zipPath != null) {
                    val zipFile = File(zipPath)
                    val zis = try {
                        ZipInputStream(FileInputStream(zipFile))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return false
                    }
                    val zipBuffer = ByteArray(1024)
                    val unzipDir =
                        File(StorageDirs.defaultCacheDir, "Temp${File.separator}${zipFile.nameWithoutExtension}")

                    try {
                        unzipDir.mkdirs()

                        var zipEntry = zis.nextEntry
                        while (zipEntry != null) {
                            // Backslashes in entry names become slashes, so backslash-separated
                            // names still unpack into subfolders.
                            val unzipFile = File(unzipDir, zipEntry.name.replace('\\', '/'))

                            // Entries must stay inside the target directory
                            val unzipDirPath = unzipDir.canonicalPath
                            // An entry such as ../x resolves outside unzipDir, so the
                            // SecurityException is thrown and caught below, tmpDir stays null and
                            // the job returns false.
                            if (unzipFile.canonicalPath != unzipDirPath &&
                                !unzipFile.canonicalPath.startsWith(unzipDirPath + File.separator)
                            ) {
                                throw SecurityException()
                            }

                            if (zipEntry.isDirectory) {
                                unzipFile.mkdirs()
                            } else {
                                unzipFile.parentFile?.mkdirs()

                                val os = FileOutputStream(unzipFile)
                                // Copies the current entry in chunks of up to 1024 bytes until
                                // read returns -1 at the end of the entry.
                                var count = zis.read(zipBuffer)
                                while (count != -1) {
                                    os.write(zipBuffer, 0, count)

                                    count = zis.read(zipBuffer)
                                }
                                os.close()

                                zis.closeEntry()
                            }

                            zipEntry = zis.nextEntry
                        }

                        // Set only after every entry was written; any exception in the loop leaves
                        // tmpDir null.
                        tmpDir = unzipDir

                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The stream is closed on both success and failure.
                        zis.close()
                    }
                }

                if (tmpDir != null) {
                    val projectName = tmpDir.name
                    val newProjectDirectory = File(StorageDirs.projectsDir, projectName)
                    newProjectDirectory.mkdirs()

                    // Only files directly inside the archive's Projects folder are considered, and
                    // a missing folder gives an empty list.
                    val projectsDir = File(tmpDir, "Projects")
                    for (file in (projectsDir.listFiles() ?: arrayOf<File>())) {
                        when (file.extension.lowercase()) {
                            "swm2" -> {
                                // A swm2 file is copied unchanged to database.swm2 in the new
                                // project directory.
                                FileUtils.copyFile(file, File(newProjectDirectory, "database.swm2"))
                            }

                            "swmaps" -> {
                                // A swmaps file is instead copied through ProjectCopier into a
                                // ProjectDatabase opened writable under the project name.
                                ProjectDatabase(projectName, isReadOnly = false).also {
                                    ProjectCopier(it, ProjectStore(App.appContext, file)).copyProject()
                                }
                            }

                            else -> {
                                // Files with any other extension are skipped.
                                continue
                            }
                        }

                        val newMediaDirectory = File(newProjectDirectory, "Media")
                        newMediaDirectory.mkdir()

                        val mediaDirectory = File(tmpDir, "Photos")

                        // Photos are copied flat into Media; if the archive has no Photos folder,
                        // listFiles gives null and break leaves the outer loop at once.
                        for (mediaFile in (mediaDirectory.listFiles() ?: break)) {
                            FileUtils.copyFile(mediaFile, File(newMediaDirectory, mediaFile.name))
                        }
                        tmpDir.deleteRecursively()
                        // Only the first supported project file is imported, along with the media.
                        // With both a.swm2 and b.swmaps present, whichever listFiles returns first
                        // is the one used.
                        break
                    }

                    // True is returned once extraction succeeded, even when no supported project
                    // file was found.
                    return true
                }
                return false
            }
            5 -> (payload as LocationTracker).also {tracker->
                val fix = provider as GnssFix
                val boundMapViewModel = tracker.mapModel
                val fixType = fix.fixType

                // An invalid fix removes the marker and circle from the map and clears the
                // tracker's references to them and to the last fix.
                if (fixType == FixType.Invalid) {
                    tracker.marker?.remove()
                    tracker.accuracyCircle?.remove()
                    tracker.lastFix = null
                    tracker.marker = null
                    tracker.accuracyCircle = null
                } else {

                    tracker.lastFix = fix

                    // The icon is rebuilt only when none exists or the fix type's colour differs
                    // from the one it was drawn with.
                    if (tracker.icon == null || tracker.markerColor != fixType.color) {
                        val speed = 1.0f
                        val paintColor = fixType.color
                        val scale = DisplayScale.scale()

                        val arrowPaint = Paint().apply {
                            isAntiAlias = true
                            isDither = true
                            isFilterBitmap = true
                            typeface = Typeface.MONOSPACE
                            typeface = Typeface.DEFAULT_BOLD
                            color = paintColor
                        }

                        // The bitmap is 48 scaled pixels square: at scale 2 it is 96 by 96, with a
                        // filled dot of radius 24 centred at (48, 48).
                        val length = (48 * scale).toInt()
                        val arrowBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888)
                        val arrowCanvas =
                            Canvas(arrowBitmap)

                        arrowPaint.style = Paint.Style.FILL
                        arrowCanvas.drawCircle(24f * scale, 24f * scale, 12 * scale, arrowPaint)
                        // The same circle is then stroked in white, 2 scaled pixels wide, over the
                        // filled dot.
                        arrowPaint.style = Paint.Style.STROKE
                        arrowPaint.strokeWidth = 2f * scale
                        arrowPaint.color = Color.WHITE
                        arrowCanvas.drawCircle(24f * scale, 24f * scale, 12 * scale, arrowPaint)
                        // The line runs straight up from the centre by 12 × speed × scale; at
                        // scale 2 and speed 1 it goes from (48, 48) to (48, 24).
                        arrowCanvas.drawLine(
                            24f * scale,
                            24f * scale,
                            24f * scale + 24f * 0 / 2 * scale,
                            24f * scale - 24f * 1 / 2 * speed * scale,
                            arrowPaint,
                        )

                        arrowPaint.textAlign = Paint.Align.LEFT
                        arrowPaint.style = Paint.Style.FILL

                        // If the descriptor cannot be created the icon stays null, so the next fix
                        // tries to build it again.
                        tracker.icon =
                            try {
                                BitmapDescriptorFactory.fromBitmap(arrowBitmap)
                            } catch (e: Exception) {
                                null
                            }
                        tracker.markerColor = fixType.color
                    }

                    // A zero or negative accuracy means no circle is shown.
                    if (fix.horizontalAccuracy <= 0.0) {
                        tracker.accuracyCircle?.remove()
                        tracker.accuracyCircle = null
                    } else {
                        // Alpha 30 out of 255 gives a mostly transparent fill in the fix-type
                        // colour.
                        val color = Color.argb(
                            30,
                            Color.red(fixType.color),
                            Color.green(fixType.color),
                            Color.blue(fixType.color)
                        )

                        // A circle is added only when none exists; later fixes move, resize and
                        // recolour the existing one instead. No circle is added while the map view
                        // model has no map.
                        if (tracker.accuracyCircle == null) {
                            tracker.accuracyCircle?.remove()
                            tracker.accuracyCircle =
                                boundMapViewModel.googleMap?.addCircle(
                                    CircleOptions().apply {
                                        center(fix.latLng)
                                        radius(fix.horizontalAccuracy)
                                        clickable(false)
                                        fillColor(color)
                                        strokeColor(Color.TRANSPARENT)
                                        strokeWidth(0.0f)
                                        zIndex(90003.0f)
                                    }
                                )
                        } else {
                            tracker.accuracyCircle?.center = fix.latLng
                            tracker.accuracyCircle?.radius = fix.horizontalAccuracy
                            tracker.accuracyCircle?.fillColor =
                                Color.argb(
                                    30,
                                    Color.red(fixType.color),
                                    Color.green(fixType.color),
                                    Color.blue(fixType.color)
                                )
                        }
                    }

                    tracker.updateMarkerPosition(fix, null)

                    // While a track is recording and TRACK_MOVE_MAP is on (its default is true),
                    // the camera moves to the fix at zoom 12, turned to the fix bearing.
                    // Otherwise, with follow-location on, the tracker updates itself.
                    if (
                        Prefs.prefs.getBoolean("TRACK_MOVE_MAP", true)
                        && TrackRecorder.recording
                    ) {
                        if (
                            Prefs.prefs.getBoolean("TRACK_MOVE_MAP", true)
                            && TrackRecorder.recording
                        ) {
                            boundMapViewModel.getActiveCameraHelper()?.moveTo(fix.latLng, 12f, fix.bearing.toFloat())
                        }
                    } else if (boundMapViewModel.followLocation.value == true) {
                        tracker.update(true)
                    }

                    // In drawing mode the drawing view is flagged so that it redraws.
                    if (boundMapViewModel.drawingMode.value == true) {
                        boundMapViewModel.getDrawingView()?.also {
                            it.redrawPending = true
                        }
                    }
                }
            }
            else -> LoadingDialogs.openProject.value.let { residentDatabase ->
                (residentDatabase
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).also {projectDb->
                    projectDb.beginTransaction()
                    try {
                        // For the fallback job provider is the layer id and payload the
                        // FeatureListSidebarFragment. The layer's features are loaded from the
                        // project that LoadingDialogs.openProject holds.
                        for (feature in GeoUtils.loadFeaturesForLayer(projectDb, provider as String)) {
                            projectDb.run {
                                // Each feature's attribute values and points are deleted before
                                // its feature row, all keyed by the feature's uuid.
                                delete("attribute_values", "item_id=?", arrayOf(feature.uuid))
                                delete("points", "fid=?", arrayOf(feature.uuid))
                                delete("features", "uuid=?", arrayOf(feature.uuid))
                            }
                        }

                        // Marked successful only after every delete finished; an exception skips
                        // this line, while endTransaction in finally still ends the transaction.
                        projectDb.setTransactionSuccessful()
                    } finally {
                        projectDb.endTransaction()
                    }

                    (payload as FeatureListSidebarFragment).viewModel.layerManager.removeLayer(provider as String)
                }
            }
        }
        // Every job except 4 ends here and returns Unit.
        return Unit
    }
}
