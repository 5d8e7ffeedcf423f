/*
 * Keeps the map's editing state as observable values: the active tool, the selected layer and the
 * feature being edited. It also applies edit actions to the map. When the edited feature changes,
 * the previous feature is deleted if it has no recorded points, the highlight query is refreshed
 * and the drawing view is redrawn. Leaving move-point mode clears the vertex markers. An action
 * that succeeds is pushed onto the undo stack and confirmed with a toast and an optional
 * vibration.
 */
package app.map.editor

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import app.callbacks.LoadingDialogs
import app.callbacks.requireValue
import app.callbacks.Prefs
import app.data.model.Feature
import app.data.model.FeatureLayer
import app.edit.MapEditAction
import app.feature.TileRenderer
import app.geo.GeoUtils
import app.layers.GenericListAdapter
import app.map.DialogClickListener
import app.map4.MapViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Stack
import np.com.softwel.swmaps.R

class MapEditController(val map: MapViewModel) {
    var enabled = false
    val tool = MutableLiveData(EditMode.NONE)
    val selection = MutableLiveData<FeatureLayer?>(null)
    val feature = MutableLiveData<Feature?>(null)
    val editable = MutableLiveData(true)
    val undoStack = Stack<MapEditAction>()
    val history = TileRenderer()
    val vertexMover = VertexMover(this)

    var lastFid = ""
    var cancelAction : () -> Unit = {}

    init {
        // observeForever also fires at once with the initial null, so deleteFeature runs with the
        // empty lastFid and does nothing.
        feature.observeForever({
            // lastFid is updated only after this check, so here it still names the previous
            // feature. For example, switching from A to B deletes A if A has no rows in points.
            if (it?.uuid != lastFid) {
                deleteFeature(lastFid)
            }
            history.updateQuery(it)
            map.getDrawingView()?.redraw()
            lastFid = it?.uuid ?: ""
        })
        tool.observeForever({
            if (it != EditMode.MOVE_POINT) {
                vertexMover.clearMarkers()
            }
        })
    }

    fun performAction(action: MapEditAction) {
        // Only an action whose applyToMap returns true is pushed for undo and announced; an action
        // that returns false changes nothing here.
        if (action.applyToMap(map)) {
            undoStack.push(action)
            Toast.makeText(map.getAppContext(), action.getMessageRes(), Toast.LENGTH_SHORT).show()
            history.updateQuery(feature.value)
            if (Prefs.prefs.getBoolean("pref_vibrate_on_record", true)) {
                GeoUtils.vibrate(200)
            }
        }
    }

    // Removes a feature that was left without any recorded points
    fun deleteFeature(fid: String) {
        // A blank id means there was no previous feature, so the database is not touched.
        if (fid.isNotBlank()) {
            val db = LoadingDialogs.openProject.requireValue()
            // Single quotes in the id are doubled before it is placed in the SQL string literal.
            if (db.queryInt("SELECT COUNT(*) FROM points WHERE fid='${fid.replace("'", "''")}'") == 0) {
                GeoUtils.deleteFeature(LoadingDialogs.openProject.requireValue(), fid)
                // Clears the current feature only if it is the one just deleted, using postValue.
                if (feature.value?.uuid == fid) {
                    feature.postValue(null)
                }
            }
        }
    }

    fun showLayerPicker(context: Context, groupName: String, allLayers: ArrayList<FeatureLayer>) {
        var layers: ArrayList<FeatureLayer>
        // An empty groupName shows every layer; otherwise only layers whose groupName matches
        // exactly are listed.
        if (groupName!="") {
            layers = ArrayList(allLayers.filter { it.groupName == groupName })
        }
        else {
            layers = allLayers
        }
        MaterialAlertDialogBuilder(context).apply {
            setTitle(context.getString(R.string.select_layer))
            setAdapter(GenericListAdapter(context, ArrayList<Any>(layers), 2), DialogClickListener(3, layers,this@MapEditController))
        }.create().show()
    }
}
