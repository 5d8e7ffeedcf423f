/*
 * A single list adapter that serves three kinds of rows, chosen by which constructor runs: GNSS
 * instrument rows with a delete button, style rows with edit, delete and icon buttons, and a fixed
 * list of point shapes drawn as icons. The mode is set once at construction, and `getCount`,
 * `getItem`, `getItemId` and `getView` all branch on it. Each mode expects a different element
 * type in `items`, and `getView` casts to that type. Style rows keep their view holder in the
 * row's tag. Shape rows redraw their icon bitmap on every bind.
 */
package adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBindings

import np.com.softwel.swmaps.R

import app.util.DisplayScale

import app.db.PointShape
import app.icons.StyleIconRenderer
import app.icons.SymbolRenderer
import app.instrument.GnssModelListItem
import app.layers.AttributeActionListener
import app.layers.AttributeRowWrapper
import app.ui.binding.CardItemBinding

class MixedItemAdapter : BaseAdapter {



    val context: Context
    /**
     * Backing list for every mode. In instrument mode it is the caller's own list object, so
     * changes the caller makes show up after `notifyDataSetChanged`.
     */
    val items: MutableList<Any>
    private val mode: Mode
    private enum class Mode { GNSS_INSTRUMENT, STYLE, SHAPE }

    /**
     * Style mode starts with an empty list. Callers must add `StyleIconRenderer` objects before
     * rows are drawn, because `getView` casts each item to that type.
     */
    constructor(activity: FragmentActivity) {
        context = activity
        items = ArrayList()
        mode = Mode.STYLE
    }

    /**
     * Shape mode fills the list once with every `PointShape` entry, in declaration order.
     */
    constructor(context: Context) {
        this.context = context
        this.items = PointShape.entries.toMutableList<Any>()
        mode = Mode.SHAPE
    }
    /**
     * Instrument mode expects each element to be a `GnssModelListItem`; other types fail the cast
     * in `getView`.
     */
    constructor(activity: FragmentActivity, deviceList: ArrayList<Any>) {
        context = activity
        items = deviceList
        mode = Mode.GNSS_INSTRUMENT
    }

    /**
     * Shape mode counts `PointShape.entries` rather than `items`. The two agree as long as `items`
     * still holds the entries it was built with.
     */
    override fun getCount(): Int {
        return when (mode) {
            Mode.GNSS_INSTRUMENT -> items.size
            Mode.STYLE -> items.size
            else -> PointShape.entries.size
        }
    }

    override fun getItem(i: Int): Any = when (mode) {
        Mode.GNSS_INSTRUMENT -> items[i]
        Mode.STYLE -> items[i]
        else -> items[i]
    }

    /**
     * The id is just the position, so ids shift whenever items are inserted or removed.
     */
    override fun getItemId(i: Int) = when (mode) {
        Mode.GNSS_INSTRUMENT -> i.toLong()
        Mode.STYLE -> i.toLong()
        else -> i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        return when (mode){
            Mode.GNSS_INSTRUMENT -> {
                val inflater =
                    viewGroup?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val item = getItem(i) as GnssModelListItem
                // A recycled row is reused as is; only its label, button visibility and listener
                // are rebound below.
                val view2 = view ?: inflater.inflate(
                    R.layout.row_item_option,
                    viewGroup,
                    false
                )
                val deleteButton = view2.findViewById<ImageButton>(R.id.btnDelete)
                val lblAttributeName = view2.findViewById<TextView>(R.id.lblAttributeName)
                // The listener is replaced on every bind, so a recycled row carries the current
                // position and item rather than stale ones.
                deleteButton.setOnClickListener(
                    DeleteInstrumentListener(
                        i, this, item
                    )
                )
                lblAttributeName.text = item.name
                // `INVISIBLE` rather than `GONE` keeps the button's space, so labels line up
                // whether or not a row can be deleted.
                deleteButton.visibility = if (item.deletable) View.VISIBLE else View.INVISIBLE
                return view2
            }

            Mode.STYLE -> {
                val vh: AttributeRowWrapper
                // A fresh row gets its child views checked and wrapped once; the wrapper is stored
                // in the tag so recycled rows skip the lookups.
                if (view == null){
                    val rowView = LayoutInflater.from(viewGroup?.context)
                        .inflate(R.layout.row_item_extlayer_style, viewGroup, false)
                    val btnDelete = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnDelete)
                    val btnEdit = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnEdit)
                    val btnSetStyle = ViewBindings.findChildViewById<ImageButton>(rowView, R.id.btnSetStyle)
                    val txtValue = ViewBindings.findChildViewById<TextView>(rowView, R.id.txtValue)
                    // All four views are required. The exception names only the first missing one,
                    // checked in the order delete, edit, set-style, text.
                    if (btnDelete == null || btnEdit == null || btnSetStyle == null || txtValue == null) {
                        // Report the first view that is missing from the layout
                        val missingId = when {
                            btnDelete == null -> R.id.btnDelete
                            btnEdit == null -> R.id.btnEdit
                            btnSetStyle == null -> R.id.btnSetStyle
                            else -> R.id.txtValue
                        }
                        throw NullPointerException(
                            "Missing required view with ID: " + rowView.resources.getResourceName(missingId)
                        )
                    }
                    val binding = CardItemBinding(
                        rowView as ConstraintLayout, btnDelete, btnEdit, btnSetStyle, txtValue, 5
                    )
                    vh = AttributeRowWrapper(binding)
                    vh.root.tag = vh
                } else {
                    // This assumes every recycled view came from this branch and carries an
                    // `AttributeRowWrapper` tag.
                    vh = view.tag as AttributeRowWrapper
                }

                val styleRenderer = getItem(i) as StyleIconRenderer
                // Listeners are reattached on each bind so they point at the current renderer.
                // Edit passes code 0, delete passes code 1, and the icon uses the two-argument
                // form.
                val binding = vh.binding
                (binding.lblTitle as TextView).text = styleRenderer.secondaryText
                (binding.lblSubtitle as ImageButton).setImageBitmap(styleRenderer.createIcon())
                (binding.btnEdit as ImageButton).setOnClickListener(
                    AttributeActionListener(this, styleRenderer, 0)
                )
                (binding.btnDelete as ImageButton).setOnClickListener(
                    AttributeActionListener(this, styleRenderer, 1)
                )
                (binding.lblSubtitle as ImageButton).setOnClickListener(
                    AttributeActionListener(styleRenderer, this)
                )


                vh.root
            }

            else -> {
                val paint = SymbolRenderer.paint
                // A recycled row is reused; a new one is inflated without a parent.
                val view = view ?: 
                LayoutInflater.from(viewGroup?.context).inflate(
                    R.layout.row_item_point_shape, null, false
                )
                // The icon is 32 units scaled to the display. For example, a scale of 2.0 gives a
                // 64 px bitmap, a center of 32 and a symbol size of 48 (0.75 × 64).
                val scale: Float = DisplayScale.scale()
                val size = (32 * scale).toInt()
                val color = ContextCompat.getColor(context, R.color.icon_color)
                // A new bitmap is allocated on every call; nothing is cached between binds.
                val shape = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(shape)
                val sizeF = size.toFloat()
                val center = sizeF / 2.0f
                SymbolRenderer.drawSymbol(getItem(i) as PointShape, canvas, center, center, sizeF * 0.75f, color)
                val label = view.findViewById<TextView>(R.id.label)
                val img = view.findViewById<ImageView>(R.id.img)
                // This `when` has no `else`, so adding a `PointShape` entry without a label here
                // stops the code compiling.
                label.text = when(getItem(i) as PointShape){
                    PointShape.Circle -> context.getString(R.string.circle)
                    PointShape.SquareStroke -> context.getString(R.string.square)
                    PointShape.TriangleStroke -> context.getString(R.string.triangle)
                    PointShape.CircleFill -> context.getString(R.string.filled_circle)
                    PointShape.SquareFill -> context.getString(R.string.filled_square)
                    PointShape.TriangleFill -> context.getString(R.string.filled_triangle)
                    PointShape.CrossX -> context.getString(R.string.cross)
                    PointShape.PlusSign -> context.getString(R.string.plus)
                }
                img.setImageBitmap(shape)
                view
            }
        }

    }
}
