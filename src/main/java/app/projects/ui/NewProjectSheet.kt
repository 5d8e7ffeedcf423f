/*
 * Bottom sheet where the user names a new project and chooses what to import into it. onCreateView
 * looks up each required view in turn and remembers the id being checked, so a missing view raises
 * an error that names it; the found views stay in binding until onDestroyView. onViewCreated lists
 * template files and existing projects, adds the Template or Project entries to the spinner only
 * when the matching list is non-empty, and connects the spinner and both buttons to listeners.
 * Those listeners read binding, templates and projects back from this sheet. The creator sets
 * onResult to learn whether a project was made.
 */
package app.projects.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import ui.bottomsheet.NonCancelableBottomSheet
import app.callbacks.StorageDirs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.db.ProjectCopier
import app.welvilix.SpinnerSelectionListener
import np.com.softwel.swmaps.R
import app.files.FileNameFilter
import app.geo.GeoUtils

class NewProjectSheet : NonCancelableBottomSheet() {
    /**
     * Non-null only between onCreateView and onDestroyView; listeners return early while it is
     * null.
     */
    var binding: ProjectCopier? = null
    /**
     * CreateClickListener calls this with true after creating a project and with false when the
     * sheet is closed; the default does nothing.
     */
    var onResult : (created: Boolean)-> Unit = {}
    /**
     * Set to true just before onResult(true) on the create path.
     */
    var isCompleted : Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_new_project, container, false)
        // Holds the id of the view being looked up, so a failed lookup leaves it naming the
        // missing view for the exception below.
        var id = R.id.btnClose
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            id = R.id.btnCreateProject
            val btnCreateProject = ViewBindings.findChildViewById<Button>(view, R.id.btnCreateProject)
            if (btnCreateProject != null) {
                id = R.id.chkImportExternalLayer
                val chkImportExternalLayer = ViewBindings.findChildViewById<CheckBox>(view, R.id.chkImportExternalLayer)
                if (chkImportExternalLayer != null) {
                    val root = view as ConstraintLayout
                    id = R.id.lstImport
                    val lstImport = ViewBindings.findChildViewById<ListView>(view, R.id.lstImport)
                    if (lstImport != null) {
                        id = R.id.spnImportType
                        val spnImportType = ViewBindings.findChildViewById<Spinner>(view, R.id.spnImportType)
                        if (spnImportType != null) {
                            id = R.id.textInputLayout
                            // textInputLayout, textView30, textView8 and txtTitle only have to
                            // exist; they are not passed into ProjectCopier.
                            if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.textInputLayout) != null) {
                                id = R.id.textView30
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.textView30) != null) {
                                    id = R.id.textView8
                                    if (ViewBindings.findChildViewById<TextView>(view, R.id.textView8) != null) {
                                        id = R.id.txtName
                                        val txtName = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtName)
                                        if (txtName != null) {
                                            id = R.id.txtTitle
                                            if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                                val c = ProjectCopier(root, btnClose, btnCreateProject,
                                                    chkImportExternalLayer, lstImport, spnImportType, txtName, 6)
                                                binding = c
                                                return root
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups returned null.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroyView() {
        // Cleared so that later clicks or callbacks find null instead of views that are gone.
        binding = null
        super.onDestroyView()
    }

    /**
     * Both lists are filled in onViewCreated, and CreateClickListener indexes them with the list
     * view's checked row.
     */
    var templates : List<String> = emptyList()
    var projects : List<String> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val c = binding ?: return
        val g = c.externalLayerIds as Spinner

        // Array<File>  -> List<String>
        templates = StorageDirs.templatesDir.listFiles(FileNameFilter(3))?.map{it.name} ?: listOf()

        projects = GeoUtils.listProjectNames()

        // "Do not import" is always first, so it is the default choice; with no templates and no
        // projects it is the only entry.
        val list = arrayListOf<String>(getString(R.string.do_not_import))

        if(templates.isNotEmpty()) list.add(getString(R.string.template))

        if(projects.isNotEmpty()) list.add(getString(R.string.project))

        g.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, list)

        val listView = c.lineIds as ListView

        // Single choice lets checkedItemPosition report exactly the one row that
        // CreateClickListener reads.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        // Spinner changes go to SpinnerSelectionListener, which gets the binding and this sheet.
        g.onItemSelectedListener = SpinnerSelectionListener(c, this, 4)

        (c.layerIds as Button).setOnClickListener(CreateClickListener(this,0))

        (c.store as ImageButton).setOnClickListener(CreateClickListener(this,1))
    }
}
