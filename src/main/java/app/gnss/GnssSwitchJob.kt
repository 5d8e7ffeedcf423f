package app.gnss

import app.callbacks.LoadingDialogs

/**
 * Mode 0 switches to external GNSS, 1 to internal. Any other value only hides the loading dialog.
 */
class GnssSwitchJob(val mode:Int) {


    fun run() {

        when(mode){
            0->{//external
                GnssLocationSource.disableUpdates()//disable internal gnss
                // An empty Invalid fix tagged with the new source is sent to listeners and the UI.
                val fix = GnssFix(LocationSource.ExternalGnss)//create blank shell location
                LocationManager2.dispatchLocation(fix)
                LocationManager2.dispatchToUi(fix)
            }
            1->{//internal
                GnssLocationSource.enableUpdates()//enable internal gnss
                val fix = GnssFix(LocationSource.InternalGnss)//create blank shell location
                LocationManager2.dispatchLocation(fix)
                LocationManager2.dispatchToUi(fix)
            }
            else ->{
            LoadingDialogs.hideLoading(10)}
        }

    }
}
