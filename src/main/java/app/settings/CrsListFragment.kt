/*
 * A bottom sheet that lists instruments in a ListView. It holds the view binding only from
 * onCreateView until onDestroyView. onViewCreated builds an InstrumentListAdapter and puts it in
 * the public `adapter` field, where other code can reload it. The two header buttons go to
 * CrsClickListener with types 0 and 1. Item taps go to ListItemClickListener with type 5.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.ui.binding.ListLayoutBinding

import adapters.InstrumentListAdapter

import app.gnss.sidebar.ListItemClickListener
import ui.bottomsheet.NonCancelableBottomSheet

class CrsListFragment() : NonCancelableBottomSheet() {

    /**
     * A new adapter is created each time the view is created. Reading this before the first
     * onViewCreated throws.
     */
    lateinit var adapter: InstrumentListAdapter
    private var binding: ListLayoutBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ListLayoutBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Clearing the binding lets the destroyed view be garbage-collected while the fragment
        // itself stays alive.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null binding here makes the setup a silent no-op.
        val binding = binding ?: return
        binding.apply {
            listView.apply {
                btnRight.setOnClickListener(CrsClickListener(this@CrsListFragment, 0))
                btnLeft.setOnClickListener(CrsClickListener(this@CrsListFragment, 1))

                // requireActivity throws if the fragment is not attached.
                val activity = requireActivity()
                this@CrsListFragment.adapter =
                    InstrumentListAdapter(
                        activity,
                        parentFragmentManager
                    )
                // Inside listView.apply, adapter means the list's own adapter. It gets the same
                // instance as the fragment field, so reload() updates the visible list.
                adapter = this@CrsListFragment.adapter
                onItemClickListener = ListItemClickListener(this@CrsListFragment, 5)
            }
        }
    }

}
