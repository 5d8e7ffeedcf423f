/*
 * Supplies list rows for the project names read from GeoUtils when the adapter is created. getView
 * takes the ProjectViewHolder from a recycled row's tag or inflates a new one, sets the name and a
 * click listener on the button, then styles the row as a raised card when its name matches the
 * currently open project. Both styling branches set every property, so a recycled row never keeps
 * the previous row's look.
 */
package ui.projects.adapters

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import app.sidebar.ProjectSidebarAction
import app.net.call.FeatureBinding
import app.callbacks.LoadingDialogs
import app.geo.GeoUtils
import app.map.MultiActionClickListener
import np.com.softwel.swmaps.R

/**
 * List adapter class to show list of projects
 */
class ProjectListAdapter(val context: Context): BaseAdapter() {
    val projects = GeoUtils.listProjectNames()
    /**
     * 12dp converted to pixels for the screen density, e.g. 36px at density 3.
     */
    val cornerRadius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics
    )
    var listener : ProjectSidebarAction? = null
    override fun getCount(): Int {
        return projects.size
    }

    override fun getItem(position: Int): Any {
        return projects[position]
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the id.
        return position.toLong()
    }

    /**
     * A non-null convertView must have been built by inflateHolder, since its tag is cast to
     * ProjectViewHolder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflate a new row if one isn't recyclable
        val holder: ProjectViewHolder = if (convertView == null) inflateHolder(parent) else convertView.tag as ProjectViewHolder

        val item: String = projects[position]

        (holder.binding.tertiary as TextView).text = item
        (holder.binding.secondary as ImageButton).setOnClickListener(MultiActionClickListener(11, this@ProjectListAdapter, item))

        // Display selected (active) project with card view
        val activeProject = LoadingDialogs.openProject.value
        // With no open project the safe call yields null, which never equals a name, so every row
        // gets the plain style.
        if (item == activeProject?.projectName){
            (holder.binding.primary as CardView).radius = cornerRadius
            (holder.binding.primary as CardView).cardElevation = 1f
            (holder.binding.primary as CardView).setCardBackgroundColor(ContextCompat.getColor(context, R.color.selected_item_bg))
            (holder.binding.secondary as ImageButton).visibility = View.INVISIBLE
        }else{
            (holder.binding.primary as CardView).radius = 0f
            (holder.binding.primary as CardView).cardElevation = 0f
            (holder.binding.primary as CardView).setCardBackgroundColor(Color.TRANSPARENT)
            (holder.binding.secondary as ImageButton).visibility = View.VISIBLE
        }

        return holder.root
    }

    /**
     * method to inflate views in view holder
     */
    private fun inflateHolder(parent: ViewGroup?): ProjectViewHolder {
        // attachToRoot is false: the list attaches the returned row itself, while parent only
        // supplies layout params.
        val root = LayoutInflater.from(parent?.context).inflate(R.layout.row_item_project, parent, false)
        // Id of the first required view that is missing
        var missingId = R.id.btnProjectDelete
        // Each view found moves missingId on to the next one checked, so the exception names the
        // first missing view.
        val deleteButton = ViewBindings.findChildViewById<ImageButton>(root, R.id.btnProjectDelete)
        if (deleteButton != null) {
            missingId = R.id.container
            // The container is only checked for presence, not kept in the binding.
            if (ViewBindings.findChildViewById<ConstraintLayout>(root, R.id.container) != null) {
                missingId = R.id.lblProjectName
                val nameLabel = ViewBindings.findChildViewById<TextView>(root, R.id.lblProjectName)
                if (nameLabel != null) {
                    // The layout's root must be a CardView, or the cast throws.
                    val holder = ProjectViewHolder(FeatureBinding(root as CardView, deleteButton, nameLabel, 5))
                    // Storing the holder on the root's tag lets getView reuse it when this row
                    // comes back as convertView.
                    holder.root.tag = holder
                    return holder
                }
            }
        }
        val resourceName = root.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
