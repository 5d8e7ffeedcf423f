/*
 * A sidebar panel that summarises the open project. It shows the project's CRS name, row counts
 * from seven tables and the current geoid model. Each read of the project uses
 * LoadingDialogs.openProject.value and calls requireValue only when that value is null. The
 * projection LiveData is observed with viewLifecycleOwner, so updates stop when the view is
 * destroyed. Close, edit CRS and update geoid are routed to SettingsClickListener with types 0, 1
 * and 2.
 */
package app.settings

import app.callbacks.requireValue
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup


import app.ui.binding.ProjectSettingsSidebarBinding

import app.gnss.sidebar.FunctionObserver
import app.callbacks.SidebarFragment
import app.callbacks.LoadingDialogs
import app.serial.DispatchFunction1
import app.db.ProjectDatabase
import app.files.GeoidManager
import app.files.NoGeoidModel

import np.com.softwel.swmaps.R

class ProjectSettingsFragment() : SidebarFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: ProjectSettingsSidebarBinding? = null

    override fun getTitle(): String {
        return "ProjectSettings"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ProjectSettingsSidebarBinding.inflate(inflater, container, false)
        // The `!!` cannot fail here, because the binding was assigned on the line before.
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the view was already torn down, no controls are wired up.
        val binding = binding ?: return
        binding.apply {
            btnClose.setOnClickListener(SettingsClickListener(this@ProjectSettingsFragment, 0))
            // `projection.value!!` throws a NullPointerException if the project has no projection
            // value yet.
            txtCrsName.text = (LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projection.value!!.name
            btnEditCrs.setOnClickListener(SettingsClickListener(this@ProjectSettingsFragment, 1))
            (LoadingDialogs.openProject.value
                ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projection.observe(
                viewLifecycleOwner, FunctionObserver(DispatchFunction1(this, 23))
            )

            binding.apply {
                val db = LoadingDialogs.openProject.value
                    ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase
                // The counts are read once per view creation, so this summary is not updated later
                // while the panel stays open.
                val lyrCount = db.queryInt("SELECT COUNT(*) FROM feature_layers;")
                val extCount = db.queryInt("SELECT COUNT(*) FROM external_layers;")
                val featureCount = db.queryInt("SELECT COUNT(*) FROM features;")
                val pathCount = db.queryInt("SELECT COUNT(*) FROM tracks;")
                val photoCount = db.queryInt("SELECT COUNT(*) FROM photos;")
                val pointCount = db.queryInt("SELECT COUNT(*) FROM points;")
                val attCount = db.queryInt("SELECT COUNT(*) FROM attribute_values;")
                // The arguments must follow the placeholder order in project_info_data: layers,
                // external layers, features, tracks, photos, points, attribute values.
                lblProjectInfo.text = getString(
                    R.string.project_info_data,
                    lyrCount,
                    extCount,
                    featureCount,
                    pathCount,
                    photoCount,
                    pointCount,
                    attCount
                )
            }

            binding.apply {
                val lblGeoid = lblCurrentGeoid
                val btnGeoidUpdate = btnUpdateGeoidHeights
                val geoid = GeoidManager.geoidModel
                // A NoGeoidModel model shows "none" and hides the update button. Any other model
                // shows its name and the button.
                if (geoid is NoGeoidModel) {
                    lblGeoid.text = getString(R.string.none)
                    btnGeoidUpdate.visibility = View.GONE
                } else {
                    lblGeoid.text = geoid.name
                    btnGeoidUpdate.visibility = View.VISIBLE
                }
                // The listener is attached even while the button is hidden, so it works as soon as
                // the button is shown.
                btnGeoidUpdate.setOnClickListener(
                    SettingsClickListener(this@ProjectSettingsFragment, 2)
                )
            }
        }
    }
}
