package app.callbacks

import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import app.data.model.FeatureLayer
import app.layers2.LayerEventListener
import app.sync.TaskCoroutine
import java.io.File
import kotlinx.coroutines.launch
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

/**
 * Imports template files and reacts to layer events.
 *
 * [importFile]    — moves the template file and reports the result in a toast.
 * [onLayerAdded]  — launches a [TaskCoroutine] for the new layer in the activity's lifecycle scope.
 */
class TemplateImporter(private val activity: MainActivity) : LayerEventListener {

    constructor(activity: MainActivity, dFile: DocumentFile) : this(activity)

    fun importFile(src: File, dst: File) {
        // renameTo reports failure by returning false rather than throwing, for example when
        // moving across file systems, so the second toast is the only failure report.
        if (src.renameTo(dst)) Toast.makeText(activity, R.string.template_imported, Toast.LENGTH_SHORT).show()
        else Toast.makeText(activity, R.string.template_import_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onLayerAdded(layer: FeatureLayer) {
        // The task runs in the activity's lifecycle scope, so it is cancelled once the activity is
        // destroyed.
        activity.lifecycleScope.launch { TaskCoroutine(1, activity, layer).run() }
    }
}
