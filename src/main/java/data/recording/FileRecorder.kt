/*
 * Keeps one output stream for a log file and its database record, and mirrors a status string and
 * the running byte count in LiveData. Each writeData call stamps the record's endTime and stores
 * it. stopRecording does the same once more, then closes the stream and detaches the record. On
 * first use, init drops records whose file no longer exists in the raw data directory.
 */
package data.recording

import androidx.lifecycle.MutableLiveData
import androidx.room.util.performBlocking
import app.callbacks.StorageDirs
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.GnssLogFileRecord
import app.database.gnss.LogFileRecordAction
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat

object FileRecorder {

    /**
     * Non-null while a recording has a database entry. Both writeData and stopRecording push its
     * endTime to the database.
     */
    var activeRecord: GnssLogFileRecord? = null
    var output: FileOutputStream? = null
    val status = MutableLiveData<String>("")
    /**
     * Running byte total for the current stream, reset to 0 on stop.
     */
    val bytesWritten = MutableLiveData<Long>(0L)


    init {
        // remove db records whose files no longer exist
        for (record in AppDatabaseHolder.instance.logFileDao().loadAll()) {
            val file = File(StorageDirs.rawDataDir, record.fileName)
            if (!file.exists()) {
                val dao = AppDatabaseHolder.instance.logFileDao()
                // performBlocking runs the action as a write inside a transaction and returns only
                // when it has finished, so init completes after each stale record is handled.
                performBlocking(dao.db, false, true, LogFileRecordAction(dao, record, 0))
            }
        }
    }


    fun stopRecording() {
        status.postValue("")
        bytesWritten.postValue(0L)
        output?.close()
        output = null

        val start = activeRecord
        if (start != null) {
            activeRecord!!.endTime = System.currentTimeMillis()
            val dao = AppDatabaseHolder.instance.logFileDao()
            performBlocking(dao.db, false, true, LogFileRecordAction(dao, start, 1))
            activeRecord = null
        }
    }

    fun writeData(data: ByteArray) {
        // With no open stream, the bytes are dropped without any signal.
        val output = this.output ?: return
        try {
            output.write(data)
            this.output?.flush()
            bytesWritten.postValue((bytesWritten.value ?: 0L) + data.size)
            activeRecord?.let {
                it.endTime = System.currentTimeMillis()
                val dao = AppDatabaseHolder.instance.logFileDao()
                performBlocking(dao.db, false, true, LogFileRecordAction(dao, it, 1))
            }
        } catch (ex: Exception) {
            // Write and database errors are printed and swallowed, and the caller is not told. A
            // failed write leaves the byte counter unchanged.
            ex.printStackTrace()
        }
    }

    /**
     * Returns an empty string when no stream is open. Otherwise it picks the unit by range with up
     * to two decimals: 1536 bytes gives 1.5KB and 5,242,880 bytes gives 5MB.
     */
    fun formatBytes(): String {
        if (output == null)
            return ""
        val decimalFormat = DecimalFormat("0.##")
        val bytes = bytesWritten.value ?: 0L

        return when {
            bytes < 1024L -> "${bytes}B"
            bytes in 1024L..1_048_576L -> "${decimalFormat.format(bytes / 1024.0)}KB"
            bytes in 1_048_576L..1_073_741_824L -> "${decimalFormat.format(bytes / 1024.0 / 1024.0)}MB"
            else -> "${decimalFormat.format(bytes / 1024.0 / 1024.0 / 1024.0)}GB"
        }
    }
}
