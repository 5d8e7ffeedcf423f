/*
 * Runs the NTRIP sidebar. It inflates the layout, checks that each required view exists and wraps
 * the views in an AttributeEditorSheetBinding whose property names differ from the views they
 * hold, so use sites cast them back: txtAttrName becomes the base PCO checkbox and spnAttrType the
 * caster list. onViewCreated sets up the buttons, the checkbox, an observer on the secondary
 * connection state and the list of saved clients, then posts an NtripUiTask to refresh the status
 * labels. The fragment sits in GnssManager's listener list only between onResume and onPause, and
 * its status and error callbacks post NtripUiTask modes 1 and 0 to the UI thread.
 */
package app.gnss.sidebar

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import app.callbacks.SidebarFragment
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.NtripClientCredentials
import app.dialogs.ConfirmDialogFragment
import app.gnss.GnssFix
import app.gnss.GnssManager
import app.gnss.LocationListener2
import app.gnss2.ConnectionListener
import app.gnss2.NmeaOutput
import app.gnss4.RtcmParser
import app.map.TrackSettingCheckListener
import app.serial.DispatchFunction0
import app.serial.DispatchFunction1
import app.ui.binding.AttributeEditorSheetBinding
import adapters.NtripListAdapter
import dialogs.ClientSaveListener
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.gnss.services.GnssConnectionService

class NtripSidebarFragment : SidebarFragment(), ClientSaveListener, LocationListener2,
    ConnectionListener {
    /**
     * Assigned only in setupList; NtripUiTask reads it, and reading it before setupList has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: NtripListAdapter
    /**
     * Non-null only from onCreateView until onDestroyView; tasks posted to the UI thread check it
     * before touching views.
     */
    var binding: AttributeEditorSheetBinding? = null

    override fun onConnected() {}

    override fun getTitle(): String = "NTRIP"

    fun onByteReceived(byte: Byte) {}

    override fun onData(data: ByteArray) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_ntrip_sidebar, container, false)

        // Throws a NullPointerException naming the missing id's resource name, so a layout lacking
        // any listed view fails in onCreateView.
        fun <T : View> req(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: ${root.resources.getResourceName(id)}"
                )

        val btnAdd = req<ImageButton>(R.id.btnAdd)
        val btnClose = req<ImageButton>(R.id.btnClose)
        val btnConnect = req<Button>(R.id.btnConnect)
        val chkBasePCO = req<CheckBox>(R.id.chkBasePCO)
        val lblNoConnections = req<TextView>(R.id.lblNoConnections)
        val lblNtripBaseInfo = req<TextView>(R.id.lblNtripBaseInfo)
        val lblNtripDataRate = req<TextView>(R.id.lblNtripDataRate)
        val lblNtripStatus = req<TextView>(R.id.lblNtripStatus)
        val lstNtrip = req<ListView>(R.id.lstNtrip)
        // These views must exist, but the binding does not keep them
        req<TextView>(R.id.textView)
        req<TextView>(R.id.textView34)
        req<TextView>(R.id.txtTitle)

        // The layout root must be a ConstraintLayout, or this cast throws.
        val layout = root as ConstraintLayout
        binding = AttributeEditorSheetBinding(
            layout,
            btnAdd,
            btnClose,
            btnConnect,
            chkBasePCO,
            lblNoConnections,
            lblNtripBaseInfo,
            lblNtripDataRate,
            lblNtripStatus,
            lstNtrip,
        )
        return layout
    }

    override fun onDestroyView() {
        // Cleared before super, so UI tasks that run later find no binding and return.
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        synchronized(GnssManager.gnssListeners) {
            GnssManager.gnssListeners.remove(this)
        }
    }

    override fun onResume() {
        super.onResume()
        synchronized(GnssManager.gnssListeners) {
            // The contains check keeps a second resume without a pause from adding the fragment
            // twice.
            if (!GnssManager.gnssListeners.contains(this))
                GnssManager.gnssListeners.add(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val chkBasePCO = b.txtAttrName as CheckBox

        b.btnClose.setOnClickListener { listener?.closeSidebarFragment(true) }
        b.btnAddOption.setOnClickListener {
            showCreateNtripDialog()
        }

        // With no secondary connection and an instrument model whose id is -3, the base offset
        // flag is forced to true and the box is checked; otherwise the box mirrors the flag, with
        // null treated as unchecked.
        chkBasePCO.isChecked = if (!GnssManager.isSecondaryConnected()) {
            val model = GnssManager.instrumentModel.value
            if (model != null && model.id == -3) {
                RtcmParser.applyBaseAntennaOffset.value = true
                true
            } else {
                RtcmParser.applyBaseAntennaOffset.value ?: false
            }
        } else {
            RtcmParser.applyBaseAntennaOffset.value ?: false
        }

        chkBasePCO.setOnCheckedChangeListener(TrackSettingCheckListener(1))
        // startConnection runs before the click is forwarded, so the service is started whichever
        // way the click goes.
        b.btnDelete.setOnClickListener {
            startConnection()
            // Connects or disconnects the selected caster.
            SidebarClickListener(this, 2).onClick(it)
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        GnssManager.secondaryConnectionState.observe(
            viewLifecycleOwner,
            FunctionObserver(ActionDispatcher(1, b, this)),
        )

        setupList()
        // Refresh the status labels
        requireActivity().runOnUiThread(
            NtripUiTask(this, 1),
        )

        // An empty client list opens the create prompt straight away.
        if (adapter.items.isEmpty()) {
            showCreateNtripDialog()
        }
    }

    fun startConnection() {
        // The service is started only when its running flag is false; from API 26 it is started as
        // a foreground service.
        if (!GnssConnectionService.running) {
            val serviceIntent = Intent(requireContext(), GnssConnectionService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(requireActivity(), serviceIntent)
            } else {
                requireActivity().startService(serviceIntent)
            }
        }

        // Refresh the status labels
        requireActivity().runOnUiThread(
            NtripUiTask(this, 1),
        )
    }

    /**
     * Reloads the saved clients from the database and replaces the adapter each time it runs.
     */
    override fun setupList() {
        val b = binding ?: return
        val titleText = b.txtTitle
        val optionsGroup = b.spnAttrType as ListView

        val ntrips = AppDatabaseHolder.database.ntripClientDao().loadAll()

        adapter = NtripListAdapter(this, parentFragmentManager, ntrips)
        adapter.onChange = DispatchFunction1(this, 12)
        optionsGroup.adapter = adapter
        // Selects the client named by the secondary connection prefix, or an empty name when not
        // connected; if no item then has the adapter's selectedId, the first item is selected by
        // its name.
        val selectedPort = GnssManager.secondaryConnection?.prefix ?: ""
        adapter.selectByName(selectedPort)
        adapter.items.firstOrNull { it.id == adapter.selectedId } ?: run {
            if (adapter.items.isNotEmpty()) {
                adapter.selectByName(adapter.items[0].name)
            }
        }

        // txtTitle is visible only when there are no saved clients.
        if (ntrips.isEmpty()) {
            titleText.visibility = View.VISIBLE
        } else {
            titleText.visibility = View.GONE
        }

        optionsGroup.onItemClickListener =
            ListItemClickListener(this, 1)
    }

    override fun onLocationChanged(location: GnssFix) {}

    override fun onStatus(status: Int, timestamp: Long) {
        requireActivity().runOnUiThread(
            NtripUiTask(
                this, 1
            )
        )
    }

    override fun onError(stream: NmeaOutput, ex: Exception) {
        requireActivity().runOnUiThread(
            NtripUiTask(this, 0)
        )
    }

    fun getPointMarkerScale(): Boolean = false

    /**
     * Asks yes or no with an empty tag; a positive answer runs DispatchFunction0 with this
     * fragment and code 12.
     */
    fun showCreateNtripDialog() {
        val ctx = requireContext()
        ConfirmDialogFragment().apply {
            ConfirmDialogFragment.setContent(
                this,
                ctx.getString(R.string.ntrip_client),
                ctx.getString(R.string.create_ntrip_msg),
                ctx.getString(R.string.yes),
                ctx.getString(R.string.no),
                false,
            )
            onPositive = DispatchFunction0(this@NtripSidebarFragment, 12)
        }.show(parentFragmentManager, "")
    }
}
