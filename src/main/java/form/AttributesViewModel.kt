/*
 * Four plain mutable fields with no observers, so a change is seen only when a reader next reads
 * the field. The defaults are empty strings and false.
 */
package form

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped state of the record-feature sidebar (RecordFeatureSidebarFragment), kept while the sidebar
 * is closed and rebuilt: the layer and feature being recorded, whether the attribute values are
 * locked between records, and the layer-group filter ("" for all groups).
 */
class AttributesViewModel : ViewModel() {
    var featureId = ""
    var layerId = ""
    var isLocked = false
    var selectedGroup = ""
}
