/*
 * Provides file helpers: chunked copies from a File or a DocumentFile, a file-name check, and
 * one-time setup of the app's storage folders. The name check compares against reserved names and
 * invalid characters, then test-creates the file in StorageDirs.cacheDir. So it only works once
 * that directory exists, which awaitFolderSetup creates. awaitFolderSetup runs on Dispatchers.IO
 * in a fixed order: it creates the local folder tree, adds the .nomedia marker, and creates Maps
 * folders on removable media. On Android 11 and newer it then migrates data out of the
 * app-specific external files directory into the storage root.
 */
package app.callbacks

import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.context.ProjectHelper
import app.files.FileNameFilter
import app.io.deleteFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream

object FileUtils {

    /**
     * Copies in 1024-byte chunks until read reports end of stream (-1). Any failure is printed and
     * swallowed, so callers cannot tell a failed copy from a good one. The destination is
     * truncated and rewritten.
     */
    fun copyFile(src: File, dst: File) {
        try {
            val inStream = src.inputStream()
            val outStream = dst.outputStream()
            val buf = ByteArray(1024)
            var len = inStream.read(buf)
            while (len > 0) {
                outStream.write(buf, 0, len)
                len = inStream.read(buf)
            }
            inStream.close()
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the document's bytes through the app's content resolver into destinationDir, keeping
     * the document's own name and overwriting any file already there. Returns null if the resolver
     * gives no stream or if any step throws.
     */
    fun copyDocumentToDir(df: DocumentFile, destinationDir: File): File? {
        try {
            val input: InputStream = ProjectHelper.getAppContext()
                .contentResolver.openInputStream(df.uri) ?: return null
            // A document without a name throws here, and the catch below turns that into a null
            // result.
            val dstFile = File(destinationDir, df.name!!)

            val output = dstFile.outputStream()
            val buf = ByteArray(1024)
            var len: Int
            while (input.read(buf).also { len = it } > 0) {
                output.write(buf, 0, len)
            }
            output.flush()

            input.close()
            output.close()
            return dstFile
        } catch (e: Exception) {
            e.printStackTrace()

        }
        return null
    }

    /**
     * Rejects, in this order: blank input, any listed character, and reserved device names. It
     * then rejects names that cannot be created as a fresh file in the cache directory or that the
     * filesystem changes on creation.
     */
    fun isValidFileName(fileName: String?): Boolean {
        val reserved = arrayOf(
            "CLOCK$", "AUX", "CON", "NUL", "PRN",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        )
        val invalid = charArrayOf('\u0000', '\n', '\r', '\t', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '/')
        if (fileName.isNullOrBlank()) return false
        // Example: "site:1" contains ':' and fails here, before any disk access.
        for (c in invalid) if ((fileName.toCharArray()).contains(c)) return false

        val file = File(StorageDirs.cacheDir, fileName)
        // Only the part before the last dot is compared, case-insensitively. So "con.txt" and
        // "Com1.csv" are rejected, but "CON.tar.gz" gives "CON.tar" and passes this check.
        if (reserved.contains(file.nameWithoutExtension.uppercase())) return false
        return try {
            // createNewFile returns false when the name already exists in the cache directory, so
            // an existing leftover file makes the name count as invalid. It throws IOException,
            // caught below, when the parent directory is missing.
            if (file.createNewFile()) {
                // The canonical name differs when the filesystem rewrites or resolves the given
                // name. The probe file is deleted before the result is returned.
                val matches = file.canonicalFile.name == fileName
                deleteFile(file)
                return matches
            } else {
                false
            }
        } catch (ignore: IOException) {
            false
        }
    }

    /**
     * Returns true only when the whole block runs to its end. A failed mkdir exits early with
     * false, and later steps are skipped.
     */
    suspend fun awaitFolderSetup() : Boolean {

        var result = false
        withContext(Dispatchers.IO) {
            run {

                // mkdir creates only one level, so the listed order matters. Each
                // File(StorageDirs.mapsDir, ...) entry comes after mapsDir, and each
                // File(StorageDirs.storageRoot, ...) entry comes after storageRoot.
                val folders = arrayOf(StorageDirs.storageRoot,
                    StorageDirs.projectsDir, StorageDirs.mapsDir,
                    File(StorageDirs.mapsDir, "mbtiles"),
                    File(StorageDirs.mapsDir, "kml"),
                    File(StorageDirs.mapsDir, "shapefiles"),
                    File(StorageDirs.mapsDir, "geojson"),
                    File(StorageDirs.mapsDir, "geopackage"),
                    File(StorageDirs.storageRoot, "Photos"),
                    StorageDirs.exportDir,
                    File(StorageDirs.storageRoot, "Import"),
                    StorageDirs.templatesDir,
                    File(StorageDirs.storageRoot, "Temp"),
                    StorageDirs.rawDataDir,
                    File(StorageDirs.storageRoot, "Geoids"),
                    StorageDirs.cacheDir
                )

                // Create folders
                for (folder in folders) {
                    if (!folder.exists()) {
                        if (!folder.mkdir()) {
                            Log.e("CreateFolder", "Unable to create Folder ${folder.absolutePath}")
                            return@withContext
                        }
                        Log.e("CreateFolder", "Created Folder ${folder.absolutePath}")
                    }
                }

                // Move Photo folder and hide
                val nomedia = File(StorageDirs.storageRoot, ".nomedia")
                // The Photos rename round trip happens only on the run that creates .nomedia, so
                // it runs once per storage root.
                if (!nomedia.exists()) {
                    nomedia.createNewFile()
                    val photos1 = File(StorageDirs.storageRoot, "Photos1")
                    File(StorageDirs.storageRoot, "Photos").renameTo(photos1)
                    photos1.renameTo(File(StorageDirs.storageRoot, "Photos"))
                }

                // Make map folders in removable external storage (SD card)
                val externalDirs = ArrayList<File>()
                for (dir in ProjectHelper.getExternalMediaDirs()) {
                    var isRemovable = false
                    try {
                        isRemovable = Environment.isExternalStorageRemovable(dir)
                    } catch (e: Exception) {
                        // treated as not removable
                    }
                    if (isRemovable) {
                        externalDirs.add(dir)
                    }
                }

                // Results of mkdirs and mkdir are ignored here, so a missing SD card folder does
                // not change the returned result.
                for (dir in externalDirs) {
                    dir.mkdirs()
                    val mapsFld = File(dir, "Maps")
                    mapsFld.mkdir()
                    File(mapsFld, "mbtiles").mkdir()
                    File(mapsFld, "kml").mkdir()
                    File(mapsFld, "shapefiles").mkdir()
                    File(mapsFld, "geojson").mkdir()
                    File(mapsFld, "geopackage").mkdir()
                }

                // On Android 11 or newer, move files from the Android/data folder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // Migration starts only if a Projects folder exists in the app-specific
                    // external files directory.
                    if (File(ProjectHelper.getAppContext().getExternalFilesDir(null)!!.absolutePath + "/", "Projects").exists()) {
                        val androidDir = File(ProjectHelper.getAppContext().getExternalFilesDir(null)!!.absolutePath + "/")

                        // Files in the Android/data folder, unless that folder is the root
                        // itself (then every folder would be "moved" onto itself and deleted)
                        if (File(androidDir, "Projects").exists() && androidDir.canonicalFile != StorageDirs.storageRoot.canonicalFile) {

                            try {
                                // Move folders to this app's root directory
                                val dirs = arrayOf(File(androidDir, "Maps"), File(androidDir, "Photos"),
                                    File(androidDir, "Templates"), File(androidDir, "Geoids"),
                                    File(androidDir, "RawData"), File(androidDir, "Export"), File(androidDir, "Temp"))

                                // Each folder is copied into storageRoot and then deleted.
                                // copyRecursively is called without overwrite, so an existing
                                // target file throws. The catch below then skips every remaining
                                // migration step.
                                for (dir in dirs) {
                                    if (dir.exists()) {
                                        val newDirLoc = File(StorageDirs.storageRoot, dir.name)
                                        dir.copyRecursively(newDirLoc)
                                        dir.deleteRecursively()
                                    }
                                }

                                // Project files in the Android/data folder
                                val projDir = File(androidDir, "Projects")
                                if (projDir.exists()) {
                                    val brscFiles = projDir.listFiles(
                                        FileNameFilter(1)
                                    )
                                    // For each project file the filter accepts, a copy goes to
                                    // projectsDir and a second copy with a ".backup" suffix stays
                                    // in the old Projects folder, and then the original is
                                    // deleted. copyTo throws if either destination already exists.
                                    for (file in brscFiles!!) {
                                        val destFile = File(StorageDirs.projectsDir, file.name)
                                        val backupFile = File(projDir, file.name + ".backup")
                                        file.copyTo(destFile)       // Copy file to target location
                                        file.copyTo(backupFile)     // Copy file to backups location
                                        deleteFile(file)
                                    }
                                }

                                // Move files
                                val files = arrayOf(File(androidDir, "device_settings.dat"), File(androidDir, "instrument_profiles.dat"))

                                // The two settings files are moved to the storage root only if
                                // present, using the same copy-then-delete pattern.
                                for (file in files) {
                                    if (file.exists()) {
                                        file.copyTo(File(StorageDirs.storageRoot, file.name))
                                        deleteFile(file)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                // Reached even if the migration above threw, because that exception is caught
                // inside.
                result = true

            }
        }
        return result

    }

}
