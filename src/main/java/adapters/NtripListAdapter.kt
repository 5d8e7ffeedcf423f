/*
 * Shows saved NTRIP connections as cards, highlighting the card whose database id equals
 * `selectedId`. Each card's edit and delete buttons hand off to `RowClickListener` with codes 0
 * and 1. That listener reads `editable`, `items`, `fragment` and `fragmentManager` from this
 * adapter.
 */
package adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import app.database.gnss.NtripClientCredentials
import app.gnss.sidebar.NtripSidebarFragment
import app.ui.binding.CardItemBinding

import np.com.softwel.swmaps.R

class NtripListAdapter (
    val fragment: NtripSidebarFragment,
    val fragmentManager: FragmentManager,
    val items: List<NtripClientCredentials>) : BaseAdapter(){
    /**
     * Read by `RowClickListener`; when false, the edit and delete buttons do nothing.
     */
    var editable = true
    /**
     * Holds a credential id, not a list position, so the selection survives reordering.
     */
    var selectedId = 0
    var onChange : (id: Int) -> Unit = { }



    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int):Any {
        return items[i]
    }

    /**
     * Uses the stored credential id, so ids stay stable across list changes.
     */
    override fun getItemId(i: Int): Long {
        return items[i].id.toLong()
    }

    /**
     * The first item with a matching name wins. If none matches, the selection is kept but the
     * list still redraws.
     */
    fun selectByName(name: String){
        for (item in items){
            if (item.name == name) {
                selectedId = item.id
                break
            }
        }
        notifyDataSetChanged()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val binding = if (view != null){
            CardItemBinding.bind(view)
        } else {
            val b = CardItemBinding.bind(
                LayoutInflater.from(fragment.requireContext()).inflate(
                    R.layout.row_item_ntrip,
                    null, false
                )
            )
            b
        }
        val card = binding.root as CardView

        (binding.lblTitle as TextView).text = items[i].name
        (binding.lblSubtitle as TextView).text = "${items[i].address}:${items[i].port} - ${items[i].mountpoint}"
        // Both branches set all three card properties, because a recycled card may still carry the
        // selected styling.
        if (items[i].id == selectedId){
            card.radius = fragment.requireContext().resources.getDimension(R.dimen.row_item_radius)
            card.cardElevation = 1f
            card.setCardBackgroundColor(
                ContextCompat.getColor(fragment.requireContext(), R.color.selected_item_bg)
            )
        } else {
            card.radius = 0f
            card.cardElevation = 0f
            card.setCardBackgroundColor(Color.TRANSPARENT)
        }

        (binding.btnDelete as ImageButton).setOnClickListener(
            RowClickListener(this, i, 1)
        )
        (binding.btnEdit as ImageButton).setOnClickListener(
            RowClickListener(this, i, 0)
        )
        return card
    }

}
