package app.gnss2

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.helper.widget.TaskRunnable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.viewbinding.ViewBinding
import app.context.ProjectHelper
import np.com.softwel.swmaps.libs.blessed.BluetoothCentralManager
import np.com.softwel.swmaps.libs.blessed.BluetoothPeripheral
import java.util.UUID

/**
 * One class for several roles; [kind] tells which one an instance plays and
 * what the four slots hold.
 */
class LayerManager : ViewBinding, BleScanHost {
    @JvmField val kind: Int
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null

    constructor(group: ViewGroup, view: View, view1: View, view2: View, kind: Int) {
        this.kind = kind
        first = group
        second = view
        third = view1
        fourth = view2
    }

    /**
     * The BLE scanner: holds the list of found receivers, the callback run when it grows, a
     * scanning flag and a Bluetooth central that reports on the main looper.
     */
    constructor(kind: Int) {
        this.kind = kind
        first = ArrayList<BluetoothPeripheral>()
        second = {}
        third = MutableLiveData(false)
        val callback = BlePeripheralCallback(this, 0)
        val context = ProjectHelper.getAppContext()
        val handler = Handler(Looper.getMainLooper())
        fourth = BluetoothCentralManager(context, callback, handler)
    }

    override val discovered: ArrayList<BluetoothPeripheral>
        get() = first as ArrayList<BluetoothPeripheral>

    override val scanningLiveData: MutableLiveData<Boolean>
        get() = third as MutableLiveData<Boolean>

    override val central: BluetoothCentralManager
        get() = fourth as BluetoothCentralManager

    /** Runs the callback the screen set in the second slot. */
    override fun onChanged() = (second as () -> Unit)()

    /**
     * Kind 6 roots in a LinearLayout. Every other kind casts the first slot to ConstraintLayout.
     */
    override fun getRoot(): View = when (kind) {
        6 -> first as LinearLayout
        else -> first as ConstraintLayout
    }

    fun startScan() {
        val scanning = third as MutableLiveData<Boolean>
        val central = fourth as BluetoothCentralManager
        // An ongoing scan is not restarted. Only the scanning flag is posted again.
        if (central.isScanning) {
            scanning.postValue(true)
            return
        }
        central.scanForPeripheralsWithServices(arrayOf(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")))
        // Stops the scan again after ten seconds.
        Handler(Looper.getMainLooper())
            .postDelayed(TaskRunnable(this, 4), 10000L)
        scanning.postValue(true)
    }
}
