package app.callbacks

import android.os.Build
import android.os.Environment
import app.context.ProjectHelper
import java.io.File

/**
 * Storage directory helpers.
 * Storage-root discovery depends on the API level, so it lives
 * in exactly one place.
 */
object StorageDirs {

    /**
     * Uses the app-specific external cache when shared storage is available; externalCacheDir is
     * null otherwise, and the fixed Cache folder under storageRoot is used instead.
     */
    val cacheDir: File
        get() {
            val ctx = ProjectHelper.getAppContext()
            return ctx.externalCacheDir ?: defaultCacheDir
        }

    /**
     * These getters rebuild the path from storageRoot on every access, so they follow whichever
     * root is current.
     */
    val projectsDir: File get() = File(storageRoot, "Projects")
    val exportDir: File get() = File(storageRoot, "Export")
    val rawDataDir: File get() = File(storageRoot, "RawData")
    val mapsDir: File get() = File(storageRoot, "Maps")
    val templatesDir: File get() = File(storageRoot, "Templates")

    val storageRoot: File
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ : use the first non-removable external files directory,
                // falling back to the default external files directory.
                val nonRemovable = ArrayList<File>()
                for (dir in ProjectHelper.getAppContext().getExternalFilesDirs(null).filterNotNull()) {
                    // isExternalStorageRemovable throws for paths it does not recognise as a
                    // storage volume; such directories count as removable and are skipped.
                    val isNonRemovable = try {
                        !Environment.isExternalStorageRemovable(dir)
                    } catch (e: Exception) {
                        false
                    }
                    if (isNonRemovable) {
                        nonRemovable.add(dir)
                    }
                }
                if (nonRemovable.isEmpty()) {
                    // Throws if no external files directory is available either.
                    ProjectHelper.getAppContext().getExternalFilesDir(null)!!
                } else {
                    nonRemovable.first()
                }
            } else {
                // Before Android 11: legacy external storage root.
                File("${Environment.getExternalStorageDirectory().absolutePath}/SW_Maps/")
            }
        }

    /**
     * Unlike the getters above, this is computed once, when StorageDirs is first used, and keeps
     * that root afterwards.
     */
    val defaultCacheDir: File = File(storageRoot, "Cache")
}
