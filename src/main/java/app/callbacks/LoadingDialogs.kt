package app.callbacks

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.db.ProjectDatabase

object LoadingDialogs {

    /** The open project; null while none is open. */
    @JvmField
    val openProject = MutableLiveData<ProjectDatabase?>(null)
    var pendingPhotoName: String = ""

    val loadingCount = MutableLiveData<Int>(0)

    /**
     * Each dialog ID maps to the count value at the time it was shown. Showing an ID again
     * overwrites its entry but still raises the count.
     */
    val openDialogs = HashMap<Int, Int>()   // DlgID, LoadingCount

    /**
     * Does nothing while the count is 0. Once no IDs remain, the count is forced to 0.
     */
    fun hideLoading(dlgId: Int) {
        if (loadingCount.value != 0) {
            Log.e("DLG", "Hide loading dialog ID=$dlgId Count:${loadingCount.value!! - 1}")
            loadingCount.value = loadingCount.value!! - 1
            openDialogs.remove(dlgId)
            if (openDialogs.isEmpty()) loadingCount.value = 0
            val dlgs = StringBuilder()
            for (dlg in openDialogs.keys) { dlgs.append("$dlg:${openDialogs[dlg]}, ") }
            Log.e("DLG", "Still Open: $dlgs")
        }
    }

    fun showLoading(dlgId: Int) {
        Log.e("DLG", "Show loading dialog ID=$dlgId Count:${loadingCount.value!! + 1}")
        loadingCount.value = loadingCount.value!! + 1
        openDialogs[dlgId] = loadingCount.value !!
    }

}

/**
 * The current value of a LiveData that must hold one, such as the open project; throws
 * IllegalStateException when it holds none.
 */
fun <T> LiveData<T>.requireValue(): T & Any = value ?: throw IllegalStateException("LiveData has no value")
