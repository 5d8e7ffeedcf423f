/*
 * Handles a click on an item row of a MixedItemAdapter and chooses what to do from actionType.
 * With 0 it opens a text dialog that starts with the item's secondaryText and stores the confirmed
 * text back on the item. With 1 it removes the item from the adapter's list. Any other value opens
 * a layer style fragment for the item's geometry type, with a MultiRoleHandler that reports back
 * to the same adapter. Branches 0 and the default both require the adapter's context to be a
 * FragmentActivity.
 */
package app.layers

import android.view.View
import androidx.fragment.app.FragmentActivity
import adapters.MixedItemAdapter
import app.gnss.AppUtils
import app.geo.GeoUtils
import app.icons.StyleIconRenderer
import app.map.MultiRoleHandler
import np.com.softwel.swmaps.R

class AttributeActionListener constructor(
    val adapter: MixedItemAdapter,
    val attribute: StyleIconRenderer,
    val actionType: Int
) : View.OnClickListener {

    /**
     * The two-argument form fixes actionType to 2, so its clicks always take the style-editing
     * branch.
     */
    constructor(
        attribute: StyleIconRenderer,
        adapter: MixedItemAdapter
    ) : this(
        adapter = adapter,
        attribute = attribute,
        actionType = 2
    )

    override fun onClick(v: View) {

        when (actionType) {

            0 -> {

                // edit value
                val activity = adapter.context as FragmentActivity

                val msg = activity.getString(R.string.attribute_value)

                val positiveTxt = activity.getString(R.string.ok)

                val negativeTxt = activity.getString(R.string.cancel)

                val dialog = AppUtils.newDialog(
                    msg,
                    "",
                    "",
                    positiveTxt,
                    negativeTxt,
                    true,
                    attribute.secondaryText
                )

                // The text is written only when the dialog confirms it, and the adapter is not
                // notified here, so the row shows the new value only after its next rebind.
                dialog.onTextConfirmed = { text ->

                    attribute.secondaryText = text
                }

                dialog.show(activity.supportFragmentManager, dialog.tag)
            }

            1 -> {

                // remove

                adapter.items.remove(attribute)

                // Without this full refresh, the list would keep drawing a row for the item that
                // was just removed.
                adapter.notifyDataSetChanged()
            }

            else -> {

                // edit
                val featureType = attribute.geomType

                val activity: FragmentActivity = adapter.context as FragmentActivity

                val style = attribute

                val action2 = MultiRoleHandler(10, style, adapter)

                val dialog = GeoUtils.createLayerFragment(
                    featureType,
                    style,
                    action2
                )

                dialog.show(activity.supportFragmentManager, dialog.tag)
            }
        }
    }
}
