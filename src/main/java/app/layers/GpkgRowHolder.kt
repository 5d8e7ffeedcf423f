/*
 * Holds a row's FeatureBinding, with its primary view as the LinearLayout root used for reuse.
 */
package app.layers

import android.widget.LinearLayout
import app.net.call.FeatureBinding

class GpkgRowHolder(val binding: FeatureBinding) {

    val root: LinearLayout = binding.primary as LinearLayout
}
