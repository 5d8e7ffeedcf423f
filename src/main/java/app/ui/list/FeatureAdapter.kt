/*
 * Adapter for MainActivity's feature list. Each Feature in features is shown by name, with an edit
 * button handled by MultiActionClickListener. Rows are reused through convertView, so every bind
 * resets both the label and the click listener.
 */
package app.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import app.map.MultiActionClickListener
import app.data.model.Feature
import app.data.model.FeatureLayer
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class FeatureAdapter(private val activity: MainActivity) : BaseAdapter() {
    private val inflater: LayoutInflater
    var features = ArrayList<Feature>()
    /**
     * Used only for the fallback label of unnamed features; when it is null the label starts with
     * "null".
     */
    var selectedSource : FeatureLayer? = null

    init {
        inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return features.size
    }

    override fun getItem(position: Int): Any {
        return features[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = convertView?: inflater.inflate(R.layout.row_item_feature, null, false)
        val lblFeatureName : TextView = view.findViewById(R.id.lblFeatureName)
        val btnEdit : ImageButton = view.findViewById(R.id.btnEdit)

        val value = features[position]
        // A blank name falls back to the layer name plus the row id, for example layer "Roads" and
        // rowId 12 give "Roads 12".
        if(value.name.isBlank()) lblFeatureName.text = "${selectedSource?.name} ${value.rowId}"
        else lblFeatureName.text = value.name

        // The listener is replaced on every bind so that a reused row acts on its current feature.
        btnEdit.setOnClickListener(MultiActionClickListener(12, value, this))
        return view
    }
}
