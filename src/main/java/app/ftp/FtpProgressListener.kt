/*
 * Turns copy-stream callbacks into progress notifications for one FTP upload worker.
 */
package app.ftp

import np.com.softwel.swmaps.export.ftp.FtpUploadWorker
import org.apache.commons.net.io.CopyStreamAdapter
import kotlin.math.roundToInt

/**
 * Shows the upload progress of [worker]'s file: bytes sent against worker.totalBytes, as a percent,
 * posted in steps of 5 so the notification is not refreshed for every buffer.
 */
class FtpProgressListener(private val worker: FtpUploadWorker) : CopyStreamAdapter() {
    var lastPercent = 0

    override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
        if (worker.totalBytes <= 0) return
        // Example: 130,000 of 2,000,000 bytes is 6.5, which roundToInt makes 7. That is at least 0
        // + 5, so 7 is posted, and the next post waits for 12.
        val percent = ((totalBytesTransferred.toDouble() / worker.totalBytes.toDouble()) * 100).roundToInt()
        if (percent >= lastPercent + 5) {
            worker.postNotification(worker.createProgressNotification(percent))
            lastPercent = percent
        }
    }
}
