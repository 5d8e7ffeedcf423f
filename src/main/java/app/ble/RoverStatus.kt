/*
 * Mutable holder of the rover's reported state; whoever holds the instance can overwrite any field
 * at any time.
 */
package app.ble

/**
 * What the BLE rover last reported about itself; GattCallback fills it from the status service
 * and the battery level is passed on to the connection's listener.
 */
class RoverStatus {
    var batteryLevel: Int = 0
    var serialNum: String = ""
    var ntripVersion: Byte = 0
    var elevationCutoff: Double? = null
    var sortMode: Int = 0
    var unitScale: Int = 0
    var coordDispMode: Int = 0
}
