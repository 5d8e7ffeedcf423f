/*
 * Restarts internal location updates whenever a providers-changed broadcast shows GPS or network
 * location enabled.
 */
package app.gnss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

class ProviderStateReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(context==null || intent==null)return
        if(LocationManager.PROVIDERS_CHANGED_ACTION == intent.action){
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled =  manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetLocEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Switching providers off does not stop updates here; a broadcast with both still off
            // does nothing.
            if(isGpsEnabled||isNetLocEnabled){
                GnssLocationSource.enableUpdates()
            }

        }
    }
}
