/*
 * Backs Android list and spinner widgets with one untyped list, where an integer kind picks the
 * row layout and the type each item is cast to. getView fills a label for every kind. Layer kinds
 * also get an icon, and option rows get a delete button wired to RowClickListener with the row
 * position. joinItems flattens String items into one delimited value. addItem appends to the same
 * items list the adapter draws from and then refreshes the widget.
 */
package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import adapters.RowClickListener
import app.data.model.FeatureLayer
import app.icons.StyleIconRenderer
import app.map4.MapEntityInfoPointer

import np.com.softwel.swmaps.R

/**
 * kind fixes the layout and the element type for every row. 0 is String option rows, 1 is
 * MapEntityInfoPointer rows, 2 is FeatureLayer list rows, and any other value is FeatureLayer spinner
 * rows. Items of another type throw ClassCastException.
 */
class GenericListAdapter(val items: ArrayList<Any>, private val kind : Int) : BaseAdapter() {

    /**
     * Accepts a Context for call sites that have one, but forwards only layers and kind to the
     * primary constructor.
     */
    constructor(context: Context, layers: ArrayList<Any>, kind: Int) : this(layers, kind)

    /**
     * Puts "||" between neighbouring items and nothing at the ends, so [a, b, c] gives "a||b||c"
     * and an empty list gives "". Every item must be a String or the cast throws
     * ClassCastException.
     */
    fun joinItems(): String {
        var result = ""
        items.forEach {
            val item = it as String
            if (result != "")
                result += "||"
            result += item
        }
        return result
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(pos: Int): Any {
        return items[pos]
    }

    /**
     * Ids are just positions, so an item's id changes when rows before it are added or removed.
     */
    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {

        // kind is fixed for the adapter's lifetime, so a recycled convertView was always inflated
        // from the same layout as the row being drawn.
        return when (kind) {
            // selected tool options
            0 -> {
                // The inflater comes from the parent's context; a null parent makes this cast
                // throw before any view is built.
                val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val colName = items[pos] as String
                val v = convertView ?: inflater.inflate(R.layout.row_item_option, parent, false)

                val lblColName = v.findViewById(R.id.lblAttributeName) as TextView
                val btnDelete = v.findViewById(R.id.btnDelete) as ImageButton

                // A new listener is attached on every bind so that a recycled row reports its
                // current position; the trailing 2 is passed to RowClickListener unchanged.
                btnDelete.setOnClickListener(RowClickListener(this, pos, 2))
                lblColName.text = colName
                v
            }
            1 -> {
                val layerListItem = items[pos] as MapEntityInfoPointer
                val view = convertView ?: LayoutInflater.from(parent?.context).inflate(R.layout.row_item_layer_list, parent, false)

                val lblTitle = view.findViewById<TextView>(R.id.label)
                val img = view.findViewById<ImageView>(R.id.img)

                lblTitle.text = layerListItem.label
                img.setImageBitmap(layerListItem.icon)
                view
            }
            2 -> {
                val layer = items[pos] as FeatureLayer
                // A fresh renderer is built on every bind and draws the icon for the layer's
                // geometry type.
                val renderer = StyleIconRenderer(layer)
                // Unlike kind 1, the row is inflated with no parent, so the root's layout_
                // attributes from the XML are not applied.
                val view = convertView ?: LayoutInflater.from(parent?.context).inflate(R.layout.row_item_layer_list,null)

                val lblTitle = view.findViewById<TextView>(R.id.label)
                val img = view.findViewById<ImageView>(R.id.img)

                lblTitle.text = layer.name
                img.setImageBitmap(
                    renderer.createIconFor(layer.geometryType)
                )
                view
            }
            else -> {
                // Same binding as kind 2, but using the spinner row layout.
                val layer = items[pos] as FeatureLayer
                val renderer = StyleIconRenderer(layer)
                val view = convertView ?: LayoutInflater.from(parent?.context).inflate(R.layout.row_item_layer_spinner,null)

                val lblTitle = view.findViewById<TextView>(R.id.label)
                val img = view.findViewById<ImageView>(R.id.img)

                lblTitle.text = layer.name
                img.setImageBitmap(
                    renderer.createIconFor(layer.geometryType)
                )
                view
            }
        }
    }

    // Appends one row and redraws the list (the option editor's "add option")
    fun addItem(item: Any) {
        // Any type is accepted here, but getView later casts the item to the type its kind
        // expects.
        items.add(item)
        notifyDataSetChanged()
    }
}
