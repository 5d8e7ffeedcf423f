/*
 * Turns a click on the point-info screen into one of several actions against the owning
 * PointInfoFragment, chosen by the integer code given at construction. Codes 0–2 check or save
 * attribute edits and switch screens. Codes 3 and 5 ask for confirmation before deleting the
 * feature or one of its points through DialogClickListener. Code 4 hands the point to a maps app
 * for directions, and any other code opens a stakeout sheet on the feature's points. Each branch
 * returns quietly when the fragment has no layer, feature or point loaded.
 */
package app.quadevan

import app.callbacks.requireValue
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.db.ProjectDatabase
import app.geo.GeoUtils
import app.instrument.DialogClickListener
import app.velnetra.StakeoutSheet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import np.com.softwel.swmaps.R

class FeatureListActionListener(private val owner: PointInfoFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> owner.checkAttributesSaved()
            1 -> {
                owner.saveAttributes()
                owner.showAttributesFragment()
            }
            2 -> {
                owner.saveRemarks()
                owner.showAttributesFragment()
            }
            3 -> {
                val layer = owner.layer ?: return
                val feature = owner.feature ?: return
                MaterialAlertDialogBuilder(owner.requireContext()).apply {
                    setTitle(R.string.delete_feature)
                    setMessage(owner.getString(R.string.delete_feature_msg, layer.name))
                    setIcon(R.drawable.baseline_warning_36)
                    // Mode 1 of DialogClickListener receives the feature and layer, and the
                    // deletion runs only if Yes is tapped.
                    setPositiveButton("Yes", DialogClickListener(feature, owner, layer, 1))
                    setNegativeButton("No", null)
                }.show()
            }
            4 -> {
                val point = owner.point ?: return
                val context = owner.requireContext()
                val destination = point.toLatLng()
                // Opens turn-by-turn directions to the point in Google Maps
                val url = "https://www.google.com/maps/dir/?api=1&destination=" +
                    "${destination.latitude}%2C${destination.longitude}"
                // The comma between latitude and longitude is sent percent-encoded, so a point at
                // 27.7, 85.3 gives destination=27.7%2C85.3. The VIEW intent lets the system pick
                // an app that handles the URL.
                context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
            }
            5 -> {
                val feature = owner.feature ?: return
                val point = owner.point ?: return
                val db = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                // A feature must keep at least one point, so with one point or none a toast is
                // shown and no dialog opens.
                if (feature.getPointCount(db) <= 1) {
                    Toast.makeText(owner.context, owner.getString(R.string.cannot_delete_last_point), Toast.LENGTH_SHORT).show()
                    return
                }
                MaterialAlertDialogBuilder(owner.requireContext()).apply {
                    setTitle(R.string.delete_point)
                    setMessage(R.string.delete_point_msg)
                    setIcon(R.drawable.baseline_warning_36)
                    setPositiveButton(R.string.yes, DialogClickListener(feature, point, owner, 2))
                    setNegativeButton(R.string.no, null)
                }.show()
            }
            else -> {
                // Reached by any code other than 0–5. No sheet opens for a feature without stored
                // points, and attributes are checked only after the sheet has been shown.
                val feature = owner.feature ?: return
                val db = LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                val gnssPoints = GeoUtils.loadPointsForFeature(db, feature.uuid)
                if (gnssPoints.isNotEmpty()) {
                    StakeoutSheet().apply {
                        // Each loaded point is converted to a position and collected into the
                        // ArrayList the sheet takes.
                        val verts = gnssPoints.map { it.toPosition() }.toCollection(ArrayList())
                        setVertices(verts)
                        show(owner.parentFragmentManager, tag)
                    }
                    owner.checkAttributesSaved()
                }
            }
        }
    }
}
