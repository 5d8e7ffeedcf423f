/*
 * List adapter that shows each item as a text row with a checkbox and keeps the checked set in the
 * checkedItems list supplied by the caller. Each row's checkbox gets a CheckedChangeListener that
 * adds or removes its item and then calls onChanged. value rebuilds the stored string from that
 * list.
 */
package app.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import np.com.softwel.swmaps.R

class CheckableItemAdapter(
    context: Context,
    val items: List<Any>,
    val checkedItems: ArrayList<Any>
) : BaseAdapter() {


    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh row is inflated on every call and convertView is ignored, so the checked state
        // is set before any listener is attached and filling a row never changes checkedItems.
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.row_item_checkbox, parent, false)

        val textView = view.findViewById<TextView>(R.id.txtName)
        val checkBox = view.findViewById<CheckBox>(R.id.checkBox)

        // Items must be CharSequence; any other type fails this cast.
        textView.text = items[position] as CharSequence

        checkBox.isChecked = checkedItems.contains(items[position])
        checkBox.setOnCheckedChangeListener(CheckedChangeListener(this, position))

        return view
    }

    /**
     * Runs after every checkbox toggle; the default does nothing.
     */
    var onChanged = {}

    /** The checked items in list order, joined with "||" (a checklist attribute's stored value). */
    val value: String
        get() = items.filter { checkedItems.contains(it) }.joinToString("||")

}
