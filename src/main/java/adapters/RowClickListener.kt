/*
 * Handles the row buttons of list adapters, choosing the action by the code given at construction.
 * Code 0 opens the NTRIP connection editor for the row's id. Code 1 asks for confirmation before
 * running a follow-up action. Any other code removes the row from a `GenericListAdapter` at once.
 * The position is captured when the row is bound.
 */
package adapters

import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter

import app.dialogs.ConfirmDialogFragment
import app.layers.GenericListAdapter

import dialogs.NtripConnectionDialog

import np.com.softwel.swmaps.R

class RowClickListener(
    private val adapter: BaseAdapter, 
    private val position: Int, private val mode : Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // The adapter must be an `NtripListAdapter` here; any other type throws
                // `ClassCastException`.
                val mAdapter = adapter as NtripListAdapter
                if (mAdapter.editable) {
                    val ntripObject = mAdapter.items[position]
                    val id = ntripObject.id
                    val dialog = NtripConnectionDialog()
                    val bundle = Bundle()
                    with(bundle) {
                        // The dialog gets the stored credential id rather than the list position.
                        putInt("id", id)
                    }
                    dialog.arguments = bundle
                    // The dialog reports its result to the sidebar fragment, not to this adapter.
                    dialog.listener = mAdapter.fragment
                    dialog.show(mAdapter.fragmentManager, dialog.tag)

                }

            }
            1 -> {
                val mAdapter = adapter as NtripListAdapter
                if (mAdapter.editable) {
                    val dialog = ConfirmDialogFragment()
                    val context = mAdapter.fragment.requireContext()
                    val title =
                        context.getString(R.string.delete_ntrip_connection)
                    val message = context.getString(R.string.are_you_sure)
                    val positive = context.getString(R.string.yes)
                    val negative = context.getString(R.string.no)
                    with(ConfirmDialogFragment) {
                        dialog.newInstance(
                            title,
                            message,
                            positive,
                            negative,
                            true
                        )
                    }
                    // The action runs only if the user confirms; cancelling leaves the list
                    // unchanged.
                    dialog.onPositive =
                        MainRunnable(mAdapter, position, 0)
                    dialog.show(mAdapter.fragmentManager, "")
                }
            }
            else -> {
                val mAdapter = adapter as GenericListAdapter
                // Removal is immediate with no confirmation, and a position past the end throws.
                mAdapter.items.removeAt(position)
                mAdapter.notifyDataSetChanged()
            }
        }
    }
}
