/*
 * Builds the project sidebar. onCreateView inflates the layout and keeps its views in binding, and
 * onViewCreated wires the buttons, list clicks and an observer on LoadingDialogs.openProject.
 * reloadProjects switches between the project list and a text view. Each emission of openProject
 * goes through ProjectSidebarAction kind 0 back into reloadProjects. binding is null before
 * onCreateView and after onDestroyView, and onViewCreated and reloadProjects return early in that
 * case.
 */
package app.sidebar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.gnss.sidebar.FunctionObserver
import app.gnss.sidebar.ListItemClickListener
import app.geo.GeoUtils
import app.ui.binding.CardItemBinding
import np.com.softwel.swmaps.R
import ui.projects.adapters.ProjectListAdapter

class ProjectSidebarFragment : SidebarFragment() {

    lateinit var adapter : ProjectListAdapter
    var binding: CardItemBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_project_sidebar, container, false)

        // id of the view being looked up, reported if it is missing
        var missingId = R.id.btnClose
        // The lookups are nested, so the first absent view stops the chain and its id is the one
        // reported.
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnNewProject
            val btnNewProject = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnNewProject)
            if (btnNewProject != null) {
                missingId = R.id.lstProjects
                val lstProjects = ViewBindings.findChildViewById<ListView>(view, R.id.lstProjects)
                if (lstProjects != null) {
                    missingId = R.id.txtNoProjects
                    val txtNoProjects = ViewBindings.findChildViewById<TextView>(view, R.id.txtNoProjects)
                    if (txtNoProjects != null) {
                        missingId = R.id.txtTitle
                        // txtTitle must exist but is not kept in the binding.
                        if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                            val root = view as ConstraintLayout
                            // onViewCreated and reloadProjects read these views back through
                            // CardItemBinding's fields with casts, so the argument order here must
                            // agree with those casts or they throw ClassCastException.
                            val binder = CardItemBinding(root, btnClose, btnNewProject, lstProjects, txtNoProjects, 3)
                            binding = binder
                            return root;
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Cleared before teardown so that a later reloadProjects call returns early instead of
        // touching destroyed views.
        binding = null
        super.onDestroyView();
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        val binder = binding ?: return;

        val btnNew = binder.btnDelete as ImageButton
        val btnClose = binder.btnEdit as ImageButton

        // Both buttons share MainActivityClickListener and are told apart by kind 0 and 1.
        btnNew.setOnClickListener(MainActivityClickListener(this,0));
        btnClose.setOnClickListener(MainActivityClickListener(this,1));

        // Observing with viewLifecycleOwner ties the subscription to the view, so it ends at
        // onDestroyView and is set up again if the view is recreated.
        LoadingDialogs.openProject.observe(viewLifecycleOwner, FunctionObserver(ProjectSidebarAction(this,0)))

        val subTitle = binder.lblSubtitle as ListView;
        subTitle.setOnItemClickListener(ListItemClickListener(this,6));

    }

    override fun getTitle() : String {
        return "Project";
    }

    fun reloadProjects(){

        val binder = binding ?: return

        val title = binder.lblTitle as TextView
        val subtitle = binder.lblSubtitle as ListView


        // A new adapter is created on every call, before the empty check, so the lateinit property
        // is set even when the list ends up hidden.
        adapter = ProjectListAdapter(requireContext())

        val projectNames = GeoUtils.listProjectNames();
        // With no project names the text view is shown, the list is hidden and the new adapter is
        // not attached, so any earlier adapter stays on the list.
        if(projectNames.isEmpty()) {
            title.visibility = View.VISIBLE;
            subtitle.visibility = View.GONE
            return;
        }

        title.visibility = View.GONE
        subtitle.visibility = View.VISIBLE
        subtitle.adapter = adapter
        // Item callbacks from the adapter go to ProjectSidebarAction kind 1, which asks for
        // confirmation before deleting the named project.
        adapter.listener = ProjectSidebarAction(this,1)
    }

}
