/*
 * Sidebar fragment that lists the open project's attributes as editable rows and tracks whether
 * they hold unsaved edits. onCreateView builds the binding. onViewCreated loads the definitions
 * from the open ProjectDatabase into attributes and wires the header buttons to
 * SidebarClickListener. reloadAttributes turns each definition into an AttributeRow, and
 * addAttributeRow inflates each row. Edits flow back through AttributeTextWatcher and
 * SpinnerSelectionListener into the rows and set hasUnsavedChanges, which canClose checks before
 * the sidebar may close.
 */
package ui.projectattributes

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.bindings.LayoutProjectAttribute
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.context.ProjectHelper
import app.data.model.FieldDefinition
import app.db.AttributeDataType
import app.db.ProjectCopier
import app.db.ProjectDatabase
import app.welvilix.SpinnerSelectionListener
import app.map.ActionClickListener2
import app.rows.AttributeRow
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R

class ProjectAttributesFragment : SidebarFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime;
     * the view-touching methods check it first.
     */
    var binding: ProjectCopier? = null

    /**
     * Set true by edits, adds and removes; only a successful save in SidebarClickListener sets it
     * back to false.
     */
    var hasUnsavedChanges = false

    /**
     * Source definitions; reloadAttributes builds a fresh AttributeRow for each entry whenever
     * this list changes.
     */
    var attributes: ArrayList<FieldDefinition> = arrayListOf()
    /**
     * Row state shown on screen; SidebarClickListener validates and saves from these rows, not
     * from attributes.
     */
    val attributeRows = arrayListOf<AttributeRow>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each required child is looked up in turn, and missingId always holds the id being
        // checked, so the exception at the end names the first absent view.
        val view = inflater.inflate(R.layout.fragment_project_attribute_sidebar, container, false)
        var missingId = R.id.btnClose
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnMaximize
            val btnMaximize = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnMaximize)
            if (btnMaximize != null) {
                missingId = R.id.btnNewProjectAttribute
                val btnNewProjectAttribute =
                    ViewBindings.findChildViewById<ImageButton>(view, R.id.btnNewProjectAttribute)
                if (btnNewProjectAttribute != null) {
                    missingId = R.id.btnSaveAttributes
                    val btnSaveAttributes = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnSaveAttributes)
                    if (btnSaveAttributes != null) {
                        missingId = R.id.lstAttributes
                        val lstAttributes = ViewBindings.findChildViewById<LinearLayout>(view, R.id.lstAttributes)
                        if (lstAttributes != null) {
                            missingId = R.id.txtNoProjects
                            val txtNoProjects = ViewBindings.findChildViewById<TextView>(view, R.id.txtNoProjects)
                            if (txtNoProjects != null) {
                                missingId = R.id.txtTitle
                                // The title is only checked for presence and is not kept in the
                                // binding.
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                    binding = ProjectCopier(
                                        view as ConstraintLayout,
                                        btnClose,
                                        btnMaximize,
                                        btnNewProjectAttribute,
                                        btnSaveAttributes,
                                        lstAttributes,
                                        txtNoProjects,
                                        1
                                    )
                                    return binding?.root!!
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the numeric id into a
        // readable resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        // Dropping the binding makes later reloadAttributes or addAttributeRow calls return early
        // instead of touching views of a destroyed layout.
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(root: View, sis: Bundle?) {
        super.onViewCreated(root, sis)
        // Nothing is wired if the binding was already cleared.
        val binding = binding ?: return
        val btnAttr: View = binding.pointIds as ImageButton

        // With no project open, the list stays empty and the buttons get no listeners.
        val db = LoadingDialogs.openProject.value as ProjectDatabase?
        if (db == null) return

        attributes = ProjectHelper.getProjectAttributes(db)
        reloadAttributes()

        // Set up button click listeners
        (binding.store as ImageButton).setOnClickListener(SidebarClickListener(this, 0)) // Close Button
        (binding.layerIds as ImageButton).setOnClickListener(SidebarClickListener(this, 1)) // Resize button
        // The numbers select the branch in SidebarClickListener: 0 closes, 1 resizes, 2 adds, and
        // any other value saves.
        btnAttr.setOnClickListener(SidebarClickListener(this, 2)) // Add attribute button
        (binding.lineIds as ImageButton).setOnClickListener(SidebarClickListener(this, 3)) // Save button

        // A locked project hides the add button; addAttributeRow also hides each row's settings
        // button.
        if (db.isLocked()) {
            btnAttr.visibility = View.GONE
        }
    }

    override fun getTitle(): String =
        "ProjectAttributes"

    /**
     * Blocks closing while edits are unsaved and tells the user why with a short toast.
     */
    override fun canClose(context: MainActivity): Boolean {
        return if (!hasUnsavedChanges) true
        else {
            Toast.makeText(
                context,
                getString(R.string.unsaved_changes_msg),
                Toast.LENGTH_SHORT
            ).show()
            false
        }
    }

    /**
     * Rebuilds the whole list: it removes the old row views, recreates rows from attributes, and
     * shows the empty-state text only when there are none. It must run after attributes changes,
     * as AttributeCallback does.
     */
    fun reloadAttributes() {
        val binding = binding ?: return
        (binding.externalLayerIds as LinearLayout).removeAllViews()
        // Clearing first keeps attributeRows in step with the views; otherwise every reload would
        // duplicate the rows.
        attributeRows.clear()
        attributeRows.addAll(attributes.map { AttributeRow(it) })
        attributeRows.forEach { addAttributeRow(it) }
        (binding.attributeFieldIds as TextView).visibility = if (attributeRows.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Inflates one row, binds its name and validation message, shows the input matching the data
     * type, loads the current value and attaches a listener that writes edits back into attr. It
     * returns silently without a binding or an open project, and throws if the row layout lacks a
     * required child.
     */
    fun addAttributeRow(attr: AttributeRow) {
        val binding = binding ?: return
        val db = LoadingDialogs.openProject.value as ProjectDatabase? ?: return

        // Inflated without a parent; the row is attached to the list only at the end, once it is
        // fully bound.
        val view = layoutInflater.inflate(R.layout.row_item_project_attribute, null, false)
        var missingId = R.id.btnAttrSettings
        val btnAttrSettings = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnAttrSettings)
        if (btnAttrSettings != null) {
            missingId = R.id.divider
            if (ViewBindings.findChildViewById<View>(view, R.id.divider) != null) {
                missingId = R.id.lblAttributeName
                val lblAttributeName = ViewBindings.findChildViewById<TextView>(view, R.id.lblAttributeName)
                if (lblAttributeName != null) {
                    missingId = R.id.lblValidation
                    val lblValidation = ViewBindings.findChildViewById<TextView>(view, R.id.lblValidation)
                    if (lblValidation != null) {
                        missingId = R.id.spnAttrValue
                        val spnAttrValue = ViewBindings.findChildViewById<Spinner>(view, R.id.spnAttrValue)
                        if (spnAttrValue != null) {
                            missingId = R.id.txtAttributeValue
                            val txtAttributeValue =
                                ViewBindings.findChildViewById<EditText>(view, R.id.txtAttributeValue)
                            if (txtAttributeValue != null) {
                                val row = LayoutProjectAttribute(
                                    view as LinearLayout,
                                    btnAttrSettings,
                                    lblAttributeName,
                                    lblValidation,
                                    spnAttrValue,
                                    txtAttributeValue
                                )
                                // Destructured once, so the branches below read the row's name,
                                // choice list and data type.
                                val (name, list, type) = attr.run { Triple(name, choices, dataType) }
                                // Bind values
                                lblAttributeName.text = name
                                // Show/Hide Validation Text
                                if (attr.validation.isBlank()) lblValidation.visibility = View.GONE
                                else {
                                    // A message set by SidebarClickListener's validation is shown
                                    // under the name.
                                    lblValidation.text = attr.validation
                                    lblValidation.visibility = View.VISIBLE
                                }

                                // Reset visibility
                                spnAttrValue.visibility = View.GONE
                                // Both inputs start hidden, and the when below reveals at most one
                                // of them.
                                txtAttributeValue.visibility = View.GONE
                                // INVISIBLE, unlike GONE, keeps the button's layout space.
                                if (db.isLocked()) btnAttrSettings.visibility = View.INVISIBLE
                                // Add listener to the context menu button
                                btnAttrSettings.setOnClickListener(
                                    ActionClickListener2(db, attr.field, this@ProjectAttributesFragment)
                                )
                                // Show the input matching the data type
                                when (type) {
                                    AttributeDataType.Text -> {
                                        txtAttributeValue.visibility = View.VISIBLE
                                        txtAttributeValue.inputType = InputType.TYPE_CLASS_TEXT
                                    }

                                    AttributeDataType.Numeric -> {
                                        txtAttributeValue.visibility = View.VISIBLE
                                        // Numeric input accepts decimals and a sign, for example
                                        // -12.5.
                                        txtAttributeValue.inputType = InputType.TYPE_CLASS_NUMBER or
                                                InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                                InputType.TYPE_NUMBER_FLAG_SIGNED
                                    }

                                    AttributeDataType.Options -> {
                                        // The spinner lists the row's choices in their stored
                                        // order.
                                        spnAttrValue.adapter = ArrayAdapter(
                                            requireContext(),
                                            android.R.layout.simple_spinner_dropdown_item,
                                            list
                                        )
                                        spnAttrValue.visibility = View.VISIBLE
                                    }
                                }

                                // Load the current value; unknown options fall back to the first entry
                                if (type == AttributeDataType.Options)
                                    // For choices [A, B] and current value "C", indexOf returns
                                    // -1, and takeIf turns it into index 0.
                                    spnAttrValue.setSelection(list.indexOf(attr.currentValue).takeIf { it >= 0 } ?: 0)
                                else
                                    txtAttributeValue.setText(attr.currentValue)
                                // Set listener for data type
                                if (type == AttributeDataType.Options)
                                    // The text watcher is added only after setText above, so
                                    // loading the stored value does not mark the sidebar as
                                    // changed.
                                    spnAttrValue.onItemSelectedListener =
                                        SpinnerSelectionListener(attr, this@ProjectAttributesFragment, 2)
                                else txtAttributeValue.addTextChangedListener(
                                    AttributeTextWatcher(0, attr, this@ProjectAttributesFragment)
                                )
                                (binding.externalLayerIds as LinearLayout).addView(row.root)
                                // Success exits here; falling through means a required child was
                                // missing.
                                return
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}
