/*
 * Wraps one main-screen action as a function with no arguments. Each instance is bound to one id
 * at construction, so a caller can store it as a plain () -> Unit and run it later.
 */
package app.callbacks

import android.os.Bundle
import app.context.ProjectHelper
import app.layers2.AddFeatureLayerDialog
import np.com.softwel.swmaps.MainActivity

/**
 * Runs the action chosen by actionId.
 */
class MainActivityAction(
    private val activity: MainActivity,
    private val actionId: Int,
) : () -> Unit {
    override fun invoke() {
        // The when is used as a statement, so the true and Unit values in the branches are
        // discarded. Id 0 requests permissions, 1 finishes the activity, and any other id closes
        // the draw menu with animation.
        when (actionId) {
            0 -> {
                ProjectHelper.requestPermissions(activity)
                true
            }
            1 -> {
                activity.finish()
                true
            }
            // Opens the add-layer dialog with drawn set to false. TemplateImporter's layer callback
            // receives the new layer.
            2 -> {

                val callback = TemplateImporter(
                    activity = activity
                )
                val typeSelectionBundle = Bundle()
                typeSelectionBundle.putBoolean("drawn", false)
                AddFeatureLayerDialog().apply {
                    this.listener = callback
                    arguments = typeSelectionBundle
                }.show(activity.supportFragmentManager, "")
                true
            }
            else -> {
                activity.contentBinding.drawMenu.close(true)
                Unit
            }
        }


    }
}
