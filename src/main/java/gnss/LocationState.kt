/*
 * Holds the latest GNSS fix together with a status flag, fix type and timestamp. reset puts in an
 * empty internal-GNSS fix and sets status to 0, leaving the timestamp as it was. setLocation
 * copies the fix's timestamp and type and sets status to 1. The lateinit fields throw if read
 * before either call.
 */
package gnss

import app.gnss.GnssFix
import app.gnss.LocationSource
import app.gnss3.FixType

class LocationState {
    /**
     * Renaming the generated setter avoids a JVM signature clash with the explicit
     * setLocation(GnssFix) method.
     */
    @set:JvmName("assignLocation")
    lateinit var location: GnssFix

    var status =0
    lateinit var fixType:FixType
    var timestamp=0L

    fun reset(){
        location = GnssFix(LocationSource.InternalGnss)
        status=0
        fixType=FixType.Single
    }

    fun setLocation(newLoc:GnssFix){
        location = newLoc

        timestamp = newLoc.timestamp
        status=1
        fixType = newLoc.fixType
    }
}
