/*
 * Lists the attribute fields of one feature layer in the project held by
 * LoadingDialogs.openProject. refresh loads the layer's label field id and its field list through
 * ProjectHelper, then getView binds each field to a row. A row shows the field name, a type
 * summary, a label toggle handled by TextClickListener and a menu button handled by
 * ActionClickListener2. Rows are recycled through an AttributeRowHolder kept in the view's tag.
 * When the project is locked, both buttons are hidden on every row.
 */
package app.layers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeField
import app.db.AttributeType
import app.map.ActionClickListener2
import app.ui.binding.CardItemBinding
import np.com.softwel.swmaps.R

class AttributeListAdapter(
    val activity: FragmentActivity,
    layerId: String
) : BaseAdapter() {

    val layerId = layerId

    var onLabelClick: (fieldId: String) -> Unit = {}
    var onMenuClick: (attr: AttributeField) -> Unit = {}
    var onValueChanged: (view: View, position: Int) -> Unit = { _, _ -> }

    /**
     * refresh replaces this list as a whole rather than editing it in place.
     */
    var items = arrayListOf<AttributeField>()

    /**
     * Despite its name, this holds the layer's labelFieldId, and getView compares it with each
     * field's uuid.
     */
    var selectedLayerName = ""
    val readOnly: Boolean

    /**
     * refresh runs before readOnly is assigned. refresh quietly returns when no project is open,
     * but the !! on the next line then throws, so an open project is a precondition.
     */
    init {
        refresh()
        readOnly = LoadingDialogs.openProject.value!!.isLocked()
    }

    /**
     * If there is no open project or the layer is not found, this returns early and leaves items
     * and selectedLayerName unchanged.
     */
    fun refresh() {

        val layer =
            ProjectHelper.findFeatureLayer(LoadingDialogs.openProject.value ?: return, layerId)
                ?: return

        selectedLayerName = layer.labelFieldId

        items =
            ProjectHelper.getAttributeFields(LoadingDialogs.openProject.value!!, layerId)

        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: AttributeRowHolder = if (convertView == null) {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.row_item_attr_list, parent, false)

            val btnLabel = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnLabel)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.btnLabel)
                )
            val btnMenu = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMenu)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.btnMenu)
                )
            val lblAttributeName = ViewBindings.findChildViewById<TextView>(view, R.id.lblAttributeName)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.lblAttributeName)
                )
            val lblAttributeType = ViewBindings.findChildViewById<TextView>(view, R.id.lblAttributeType)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.lblAttributeType)
                )

            val temp = AttributeRowHolder(
                CardItemBinding(
                    view as ConstraintLayout,
                    btnLabel,
                    btnMenu,
                    lblAttributeName,
                    lblAttributeType,
                    4
                )
            )
            // The tag is what lets the convertView branch below recover the holder without
            // searching the view tree again.
            temp.root.tag = temp
            temp

        } else {
            convertView.tag as AttributeRowHolder
        }

        val v = items[position]

        val row = holder.binding

        (row.btnDelete as ImageButton).visibility = if (v.dataType.isMedia()) View.GONE else View.VISIBLE

        (row.lblTitle as TextView).text = (v.fieldName)

        val lblSub = (row.lblSubtitle as TextView)

        // Option and checklist fields show a count of their choices, for example an Options field
        // with 3 choices uses the options_n_choices plural with quantity 3. Every other type shows
        // its display name.
        when (v.dataType) {

            AttributeType.Options -> {
                lblSub.text = activity.resources.getQuantityString(
                    R.plurals.options_n_choices,
                    v.getChoices().size,
                    v.getChoices().size
                )
            }

            AttributeType.Checklist -> {
                lblSub.text = activity.resources.getQuantityString(
                    R.plurals.checklist_n_choices,
                    v.getChoices().size,
                    v.getChoices().size
                )
            }

            else -> {
                lblSub.text = v.dataType.displayName
            }
        }

        // btnDelete serves as the label toggle. It is hidden above for media types, and it shows
        // the filled label icon when this field is the layer's label field.
        val selected = v.uuid == selectedLayerName
        (row.btnDelete as ImageButton).setImageDrawable(
            ContextCompat.getDrawable(
                activity, if (selected) {
                    R.drawable.baseline_label_24
                } else {
                    R.drawable.outline_label_24
                }
            )
        )

        (row.btnDelete as ImageButton).setOnClickListener(TextClickListener(selected, this, v))

        (row.btnEdit as ImageButton).setOnClickListener(ActionClickListener2(this, row, v, 1))

        // This runs after the media check, so in a locked project a media row's button becomes
        // INVISIBLE instead of GONE and keeps its space in the layout.
        if (readOnly) {
            (row.btnDelete as ImageButton).visibility = View.INVISIBLE
            (row.btnEdit as ImageButton).visibility = View.INVISIBLE
        }

        return holder.root
    }
}
