// Stand-in for the BLESSED BLE library (com.github.weliem:blessed-android, repackaged here as
// np.com.softwel.swmaps.libs.blessed), which no Maven registry serves: its status and option
// enums, mapped onto the values of Android's own Bluetooth classes.
package np.com.softwel.swmaps.libs.blessed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

enum class WriteType(val writeType: Int) {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE),
    SIGNED(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED),
}

enum class PhyType(val value: Int, val mask: Int) {
    LE_1M(BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_LE_1M_MASK),
    LE_2M(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_2M_MASK),
    LE_CODED(BluetoothDevice.PHY_LE_CODED, BluetoothDevice.PHY_LE_CODED_MASK),
    UNKNOWN_PHY_TYPE(-1, -1);

    companion object {
        fun fromValue(value: Int): PhyType = entries.firstOrNull { it.value == value } ?: UNKNOWN_PHY_TYPE
    }
}

enum class PhyOptions(val value: Int) {
    NO_PREFERRED(BluetoothDevice.PHY_OPTION_NO_PREFERRED),
    S2(BluetoothDevice.PHY_OPTION_S2),
    S8(BluetoothDevice.PHY_OPTION_S8),
}

/** Result of a GATT operation, as Android's status codes. */
enum class GattStatus(val value: Int) {
    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06),
    INVALID_OFFSET(0x07),
    INVALID_ATTRIBUTE_VALUE_LENGTH(0x0D),
    INSUFFICIENT_ENCRYPTION(0x0F),
    ERROR(0x85),
    CONNECTION_CONGESTED(0x8F),
    FAILURE(0x101),
    UNKNOWN_STATUS_CODE(0xFFFF);

    companion object {
        fun fromValue(value: Int): GattStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN_STATUS_CODE
    }
}

/** Reason a link ended or failed, as the controller reports it. */
enum class HciStatus(val value: Int) {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    ERROR(0x85),
    UNKNOWN_STATUS_CODE(0xFFFF);

    companion object {
        fun fromValue(value: Int): HciStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN_STATUS_CODE
    }
}
