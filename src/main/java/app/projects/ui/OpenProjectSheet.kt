/*
 * Shows a non-cancelable bottom sheet listing saved project names, with buttons to close it or
 * create a project. The view is inflated and its required children are checked by hand in
 * onCreateView, then stored in a GenericViewBinding that onViewCreated reads to wire up the list
 * and buttons. Whether onDismissCallback runs is decided by callOnDismiss, which the create button
 * and a picked project set before dismissing.
 */
package app.projects.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.binding.GenericViewBinding
import app.geo.GeoUtils
import app.gnss.sidebar.ListItemClickListener
import ui.bottomsheet.NonCancelableBottomSheet
import np.com.softwel.swmaps.R

class OpenProjectSheet : NonCancelableBottomSheet() {

    var binding: GenericViewBinding? = null
    /**
     * Runs from onDismiss only when callOnDismiss is true; it does nothing by default.
     */
    var onDismissCallback: () -> Unit = {}
    var callOnDismiss = false

    /**
     * Read once when the sheet object is constructed, so projects created later appear only in a
     * new sheet.
     */
    val projects = GeoUtils.listProjectNames()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_open_project, container, false)
        // Id of the view being looked up, reported if it is missing from the layout
        var missingId = R.id.btnClose
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        // Each found view advances missingId to the next lookup, so the exception below names the
        // first view the layout lacks.
        if (btnClose != null) {
            missingId = R.id.btnCreateProject
            val btnCreateProject = ViewBindings.findChildViewById<Button>(view, R.id.btnCreateProject)
            if (btnCreateProject != null) {
                val root = view as ConstraintLayout
                missingId = R.id.lstProjects
                val lstProjects = ViewBindings.findChildViewById<ListView>(view, R.id.lstProjects)
                if (lstProjects != null) {
                    missingId = R.id.txtTitle
                    // txtTitle is only checked for presence; it is not stored in the binding.
                    if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                        // The first, second and third children are the close button, the create
                        // button and the list, which onViewCreated casts back in that order.
                        binding = GenericViewBinding(root, btnClose, btnCreateProject, lstProjects, 9)
                        return root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    override fun onDestroyView() {
        // Dropping the binding releases the view references once the view is destroyed;
        // onViewCreated returns early if it is null.
        binding = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback runs before the base class finishes the dismissal.
        if (callOnDismiss) onDismissCallback()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = binding ?: return

        val lstProjects = binding.thirdChild as ListView
        lstProjects.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_1, projects)
        // Picking a project opens it (ListItemClickListener OPEN_PROJECT_ITEM_CLICK), runs
        // onDismissCallback and dismisses the sheet.
        lstProjects.onItemClickListener =
            ListItemClickListener(this, ListItemClickListener.OPEN_PROJECT_ITEM_CLICK)

        (binding.secondChild as Button).setOnClickListener {
            // The create button and a picked project (ListItemClickListener) set this flag; the
            // close button dismisses without running the callback.
            callOnDismiss = true
            dismiss()
        }
        (binding.firstChild as ImageButton).setOnClickListener {
            // Closing leaves callOnDismiss as it was, so onDismissCallback is skipped unless the
            // flag was already set.
            dismiss()
        }
    }

}
