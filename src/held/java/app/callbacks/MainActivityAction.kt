package app.callbacks

import android.os.Bundle
import app.context.ProjectHelper
import app.layers2.AddFeatureLayerDialog
import np.com.softwel.swmaps.MainActivity

/**
 * Runs the action chosen by actionId. Ids 0 to 2 return true; any other id returns Unit.
 */
class MainActivityAction(
    private val activity: MainActivity,
    private val actionId: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (actionId) {
            0 -> {
                ProjectHelper.requestPermissions(activity)
                true
            }
            1 -> {
                activity.finish()
                true
            }
            // Opens the add-layer dialog with drawn set to false. LayerSelectionCallback receives
            // the choice.
            2 -> {

                val callback = LayerSelectionCallback(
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
                activity.contentBinding.fabMenu.close(true)
                Unit
            }
        }


    }
}
