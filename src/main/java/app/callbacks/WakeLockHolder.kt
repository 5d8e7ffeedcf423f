/*
 * Wraps one named partial wake lock, which keeps the CPU running while the screen may turn off.
 * Every holder constructed is added to the shared instances list.
 */
package app.callbacks

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.context.ProjectHelper

class WakeLockHolder(val lockName: String) {

    companion object {
        val instances = mutableListOf<WakeLockHolder>()
    }

    init {
        if (!instances.contains(this)) instances.add(this)
    }

    var wakeLock: PowerManager.WakeLock? = null

    @SuppressLint("InvalidWakeLockTag")
    fun acquire() {
        // Releasing any held lock before creating a new one keeps each holder at one active lock
        // when acquire is called repeatedly.
        wakeLock?.release()
        val powerManager = ProjectHelper.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockManager::$lockName")

        wakeLock!!.acquire()

        Log.e("WakeLock", "Wake lock acquired: $lockName")
    }

    fun release() {
        wakeLock?.release()
        wakeLock = null
        Log.e("WakeLock", "Wake lock released: $lockName")
    }

}
