/*
 * Skyplot sidebar panel that takes GNSS fixes while the fragment is resumed and hands each one to
 * LocationInfoTask on the UI thread. Registration with LocationManager2 is made in onResume and
 * undone in onPause. The uiSubscribers list is changed only while holding its own lock and never
 * gets a duplicate entry. The view binding exists only between onCreateView and onDestroyView, so
 * code that uses it checks for null first.
 */
package app.gnss.sidebar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.callbacks.SidebarFragment
import app.export.template.ClickHandler
import app.gnss.GnssFix
import app.gnss.LocationListener2
import app.gnss.LocationManager2
import app.gnss.LocationSubscriber
import app.map.MultiActionClickListener
import np.com.softwel.swmaps.databinding.FragmentSkyplotSidebarBinding

class SkyplotSidebarFragment : SidebarFragment(), LocationListener2, LocationSubscriber
{
    var binding: FragmentSkyplotSidebarBinding? = null
    override fun getTitle() = "Skyplot"

    val pointMarkerScale = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSkyplotSidebarBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Dropping the binding here keeps the fragment from holding destroyed views until it is
        // recreated.
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        LocationManager2.removeLocationListener(this)
        // The lock on the list is the same one onResume takes, so an add and a remove cannot
        // interleave.
        synchronized(LocationManager2.uiSubscribers) {
            LocationManager2.uiSubscribers.remove(this)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        LocationManager2.addLocationListener(this)
        synchronized(LocationManager2.uiSubscribers) {
            // The contains check keeps a single entry if onResume runs again without a matching
            // onPause.
            if (!LocationManager2.uiSubscribers.contains(this)) {
                LocationManager2.uiSubscribers.add(this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binding is normally set by onCreateView at this point; the early return only guards
        // the null case.
        val b = binding ?: return
        b.btnMaximize.setOnClickListener(MultiActionClickListener(4, this, b))
        b.btnClose.setOnClickListener(ClickHandler(this, 2))
        updateMaximizeIcon(b.btnMaximize)
    }

    override fun onLocationChanged(location: GnssFix) {
        // Skyplot, SNR and position views are refreshed on the UI thread
        requireActivity().runOnUiThread(LocationInfoTask(this, location, 1))
    }
}
