/*
 * Shows, in a bottom sheet, the GNSS instrument models that fit the chosen connection mode,
 * grouped by manufacturer. onCreateView checks the layout's required views and keeps a binding.
 * onViewCreated wires the two buttons and calls refreshList, which rebuilds groups and the list
 * adapter from the stored models. selectModel passes a chosen model to GnssManager when a listener
 * is set. Once onDestroyView clears the binding, refreshList does nothing.
 */
package app.instrument

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.context.ProjectHelper
import app.database.gnss.GnssInstrumentModel
import app.gnss.GnssManager
import app.gnss.sidebar.ListItemClickListener
import app.gnss2.ConnectionMode
import app.map.ItemComparator
import app.ui.binding.ListLayoutBinding
import adapters.MixedItemAdapter
import kotlin.math.abs
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet

class InstrumentModelSheet: NonCancelableBottomSheet() {
    private var binding: ListLayoutBinding? = null

    var listener: GnssListener? = null
    var groups: ArrayList<GnssModelListItem> = ArrayList()
    var busType: ConnectionMode = ConnectionMode.BLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_instrument_model, container, false)
        // id follows each lookup, so the exception names the first missing view; with btnAdd found
        // but btnClose missing, it reports btnClose.
        var id = R.id.btnAdd
        val btnAdd = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAdd)
        if (btnAdd != null) {
            id = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
            if (btnClose != null) {
                val root = view as ConstraintLayout
                id = R.id.lstInstrumentModels
                val lstInstrumentModels = ViewBindings.findChildViewById<ListView>(view, R.id.lstInstrumentModels)
                if (lstInstrumentModels != null) {
                    id = R.id.txtTitle
                    // txtTitle is only checked for presence and is not kept in the binding.
                    if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                        binding = ListLayoutBinding(root, btnAdd, btnClose, lstInstrumentModels, 2)
                        return root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return

        // Kind 0 dismisses the sheet; kind 1 opens NewInstrumentDialog, whose save callback calls
        // refreshList again.
        binding.btnRight.setOnClickListener(DialogButtonListener(this, 0))
        binding.btnLeft.setOnClickListener(DialogButtonListener(this, 1))

        refreshList()
    }

    fun refreshList() {
        val binding = binding ?: return

        val listInstrumentModels = binding.listView
        val modelsFromDb = ProjectHelper.getAllInstrumentModels()
        var filteredModels = ArrayList<GnssInstrumentModel>()
        for(model in modelsFromDb) {
            // A model stays only if it supports busType; for TCP the support flags are ignored and
            // only a model equal to the generic entry built here is kept.
            val valid = when(busType) {
                ConnectionMode.BLE -> model.supportsBle
                ConnectionMode.Bluetooth -> model.supportsBtSpp
                ConnectionMode.USB -> model.supportsUsb
                ConnectionMode.TCP -> model == GnssInstrumentModel(-1,"Generic", "Generic NMEA",false, "","", true, true, true, "log", true)
            }
            if(valid) filteredModels.add(model)
        }
        // groups is replaced with a new list rather than cleared, so the previous adapter keeps
        // its own rows.
        groups = ArrayList<GnssModelListItem>()
        for(model in filteredModels) {
            val mfName = model.manufacturer.trim()
            var group = groups.firstOrNull { it.name == mfName }
            if(group == null) {
                // The first model of a manufacturer sets the group's index, id and deletable flag:
                // id -3 gives index 3 and id 7 gives index 1007.
                val index = if(model.id < 0) abs(model.id) else 1000 + model.id
                group = GnssModelListItem(index, mfName, ArrayList(), model.isBuiltIn.not(), model.id)
                groups.add(group)
            }
            group.models.add(model)
        }
        if(groups.size > 1) groups.sortWith(ItemComparator(6))
        // Single-model groups are renamed only after sorting, so the sort still sees manufacturer
        // names.
        for(i in 0 until groups.size) {
            if(groups[i].models.size == 1)
                groups[i].name = groups[i].models.first().instrumentName
        }

        // A new adapter and click listener replace the old ones on every refresh.
        // The adapter shares the groups list, so a row it deletes is gone from groups too.
        @Suppress("UNCHECKED_CAST")
        val modelAdapter = MixedItemAdapter(requireActivity(), groups as ArrayList<Any>)
        listInstrumentModels.adapter = modelAdapter
        listInstrumentModels.onItemClickListener = ListItemClickListener(this, 2)
    }

    fun selectModel(group: GnssModelListItem, instrumentName: String) {
        // An instrument name not found in the group leaves the sheet open and changes nothing.
        val model = group.models.firstOrNull { it.instrumentName == instrumentName } ?: return

        // Without a listener the model is not applied, but the sheet is still dismissed.
        if(listener != null) {
            GnssManager.setInstrumentModel(model)
        }

        dismiss()
    }
}
