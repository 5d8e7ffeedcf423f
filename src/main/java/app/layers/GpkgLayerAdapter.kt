/*
 * Lists the tables of a GeomOverlay, one row each. A row has a checkbox with the table's name and
 * enabled state, and an icon button showing the table's style icon for its geometry type. Checkbox
 * changes go to LayerCheckListener with kind 0, which writes table.enabled. Button clicks go to
 * ActionClickListener2 with kind 2. suppressCallbacks stays true for the whole of getView.
 */
package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.viewbinding.ViewBindings
import app.map.ActionClickListener2
import app.net.call.FeatureBinding
import app.overlay.GeomOverlay
import app.overlay.LayerTableStyles
import np.com.softwel.swmaps.R

class GpkgLayerAdapter(

    val context: Context,

    layer: GeomOverlay

) : BaseAdapter() {

    val layer: GeomOverlay =

        layer

    /**
     * LayerCheckListener reads this flag. On a recycled row, the previous table's listener is
     * still attached when isChecked is set, and this flag stops that listener from writing the new
     * row's state onto the old table.
     */
    var suppressCallbacks: Boolean = false

    init {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
    }

    override fun getCount(): Int {

        return layer.tables.size

    }

    override fun getItem(position: Int): Any {

        return layer.tables[position]

    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        this.suppressCallbacks = true

        val holder: GpkgRowHolder = if (convertView == null) {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_item_gpkg_style, parent, false)

            val btnSetStyle = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSetStyle)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.btnSetStyle)
                )

            val chkLayer = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkLayer)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.chkLayer)
                )

            val featureBinding = FeatureBinding(view as LinearLayout, btnSetStyle, chkLayer, 4)

            val rowWrapper = GpkgRowHolder(featureBinding)
            rowWrapper.root.tag = rowWrapper
            rowWrapper
        } else convertView.tag as GpkgRowHolder

        // Each element of tables must be a LayerTableStyles, otherwise this cast throws.
        val table = layer.tables[position] as LayerTableStyles

        val row = holder.binding

        val chkLayer = row.tertiary as CheckBox

        chkLayer.text = (table.tableName)

        chkLayer.isChecked = (table.enabled)


        // The icon is rebuilt from the style on every bind, so a changed style shows after the
        // list refreshes.
        val bitmap = table.getStyle().createIconFor(table.geomType)

        (row.secondary as ImageButton).setImageBitmap(bitmap)

        (row.secondary as ImageButton).setOnClickListener(
            ActionClickListener2(
                this@GpkgLayerAdapter, table, row, 2
            )
        )

        // The listener is replaced only after isChecked has been set, while suppressCallbacks
        // still blocks the old listener.
        chkLayer.setOnCheckedChangeListener(
            LayerCheckListener(
                this@GpkgLayerAdapter, table, 0
            )
        )

        // Reset before returning, so that later taps by the user reach table.enabled.
        suppressCallbacks = false

        return holder.root
    }
}
