/*
 * Feeds a list view in one of two modes, chosen by the constructor. Mode 0 shows a caller-supplied
 * list of instrument connection labels and highlights the one matching selectedId. Mode 1 loads
 * coordinate system definitions from the database and gives each row edit and delete buttons. Both
 * modes inflate a row layout once, bind its child views into a holder kept in the row's tag, and
 * reuse that holder when the list hands back a recycled view. The item list is the only shared
 * state: reload and the caller's own edits change it, and notifyDataSetChanged tells the view to
 * redraw.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.room.util.performBlocking
import androidx.viewbinding.ViewBindings
import app.net.call.FeatureBinding
import instrument.connection.InstrumentConnectionLabel
import app.database.gnss.AppDatabaseHolder
import app.database.gnss.CrsDefinition
import layouts.RowItemCrsBinding
import np.com.softwel.swmaps.R
import app.settings.CrsClickListener
import projectsettings.CrsViewHolder
import app.serial.SwitchFunction

class InstrumentListAdapter: BaseAdapter {
    val context: Context
    val items: ArrayList<Any>
    /**
     * In mode 0 this is cast to String? and compared with each label's describe(), so only a
     * String or null may be stored while in that mode.
     */
    var selectedId: Any? = null
    /**
     * 0 selects the instrument list and 1 the coordinate-system list, and getView builds a
     * different row layout for each.
     */
    val mode: Int

    /**
     * Keeps the caller's list object itself, not a copy, so changes the caller makes to it appear
     * once notifyDataSetChanged is called.
     */
    constructor(context: Context, deviceList: ArrayList<Any>) {
        this.mode = 0
        this.context = context
        this.items = deviceList
    }
    /**
     * Fills the list at once through reload, so rows are available before the adapter is attached.
     */
    constructor(activity: FragmentActivity, fm: FragmentManager) {
        this.mode = 1
        this.context = activity
        this.items = ArrayList()
        selectedId = fm
        reload()
    }

    /**
     * Runs the DAO query synchronously through Room's performBlocking, then replaces the whole
     * list; clearing first keeps repeated reloads from appending duplicates.
     */
    fun reload() {
        items.clear()
        val l = performBlocking(
            AppDatabaseHolder.database.crsDefinitionDao().db,
            true,
            false,
            SwitchFunction(14)
        ) as List<Any>
        for (i in l) items.add(i)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return when (mode) {
            0 -> items.size
            else -> items.size
        }
    }

    override fun getItem(position: Int): Any {
        return when (mode) {
            0 -> items[position]
            else -> items[position]
        }
    }

    /**
     * In mode 0 the position is the id, so ids move when rows shift. Mode 1 uses the stored
     * id.
     */
    override fun getItemId(position: Int): Long {
        return when (mode) {
            0 -> position.toLong()
            else -> (items[position] as CrsDefinition).id.toLong()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        when (mode) {
            0 -> {
                val view: GnssViewHolder
                // A null convertView means there is no recycled row, so a new one is inflated and
                // bound; otherwise the holder saved in the tag is reused and the id lookups are
                // skipped.
                if (convertView == null) {
                    val rowView = LayoutInflater.from(parent?.context).inflate(R.layout.row_item_device, parent, false)
                    // Bind the row's views by id, failing on the first one that is missing
                    var missingId = R.id.container
                    val bindingParent = run {
                        if (ViewBindings.findChildViewById<ConstraintLayout>(rowView, R.id.container) != null) {
                            missingId = R.id.lblSubtitle
                            val lblSubtitle = ViewBindings.findChildViewById<TextView>(rowView, R.id.lblSubtitle)
                            if (lblSubtitle != null) {
                                missingId = R.id.lblTitle
                                val lblTitle = ViewBindings.findChildViewById<TextView>(rowView, R.id.lblTitle)
                                if (lblTitle != null) {
                                    return@run FeatureBinding(rowView as CardView, lblSubtitle, lblTitle, 3)
                                }
                            }
                        }
                        // For example, if container and lblSubtitle are found but lblTitle is not,
                        // missingId was last set to lblTitle, so the exception names that id.
                        throw NullPointerException("Missing required view with ID: " + rowView.resources.getResourceName(missingId))
                    }
                    view = GnssViewHolder(bindingParent)
                    // Storing the holder in the root's tag is what lets the else branch recover it
                    // from a recycled row.
                    view.root.tag = view
                } else {
                    view = (convertView.tag as GnssViewHolder)
                }
                val bindingObject = view.binding
                val lblSubtitle = bindingObject.secondary as TextView
                val parentRow = view.root
                val lblTitle = bindingObject.tertiary as TextView
                // Mode 0 items must be InstrumentConnectionLabel objects; anything else fails this
                // cast.
                val item = items[position] as InstrumentConnectionLabel

                lblTitle.text = item.getDeviceName()
                lblSubtitle.text = item.getInterfaceName()
                // A blank interface name hides the subtitle, leaving the title alone in the row.
                lblSubtitle.visibility = if (item.getInterfaceName().isBlank()) View.GONE else View.VISIBLE
                // Both branches set radius, elevation and background, because a recycled row may
                // arrive still styled as selected.
                if (item.describe() == (selectedId as String?)) {
                    parentRow.radius = context.resources.getDimension(R.dimen.row_item_radius)
                    parentRow.cardElevation = 1f
                    parentRow.setCardBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_bg))
                } else {
                    parentRow.radius = 0f
                    parentRow.cardElevation = 0f
                    parentRow.setCardBackgroundColor(Color.TRANSPARENT)
                }
                return view.root
            }
            else -> {
                val binding: CrsViewHolder
                if (convertView == null) {
                    val rowView = LayoutInflater.from(parent?.context).inflate(R.layout.row_item_crs, parent, false)
                    // Bind the row's views by id, failing on the first one that is missing
                    var missingId = R.id.btnDelete
                    val rowBinding = run {
                        val btnDelete = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnDelete)
                        if (btnDelete != null) {
                            missingId = R.id.btnEdit
                            val btnEdit = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnEdit)
                            if (btnEdit != null) {
                                missingId = R.id.lblTitle
                                val lblTitle = ViewBindings.findChildViewById<TextView>(rowView, R.id.lblTitle)
                                if (lblTitle != null) {
                                    return@run RowItemCrsBinding(rowView as ConstraintLayout, btnDelete, btnEdit, lblTitle, 7)
                                }
                            }
                        }
                        throw NullPointerException("Missing required view with ID: " + rowView.resources.getResourceName(missingId))
                    }
                    binding = CrsViewHolder(rowBinding)
                    binding.root.tag = binding
                } else {
                    // Mode 1 rows carry a CrsViewHolder in their tag, set when the row was first
                    // inflated.
                    binding = convertView.tag as CrsViewHolder
                }

                val bindingObject = binding.binding
                val lblTitle = bindingObject.lblTitle
                lblTitle.text = (items[position] as CrsDefinition).name
                // Listeners are set again on every bind so a recycled row's buttons carry the
                // current position; the last argument tells the edit button (0) from the delete
                // button (1).
                bindingObject.btnEdit.setOnClickListener(CrsClickListener(this, position, 0))
                bindingObject.btnDelete.setOnClickListener(CrsClickListener(this, position, 1))
                return binding.root
            }
        }
    }
}
