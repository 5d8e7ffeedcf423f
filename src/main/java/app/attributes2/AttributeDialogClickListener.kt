/*
 * Handles the buttons of the attribute editor sheet, with action choosing the behaviour: 0 closes
 * the sheet, 1 saves, 2 asks before deleting, and any other value prompts for a new option. Every
 * branch reads its state straight from the owning AttributeEditorFragment (its binding,
 * attributeName, editingAttribute and optionsListAdapter) and reports back through that fragment's
 * onAttributeAdded and onAttributeUpdated callbacks. A blank attributeName marks a new attribute,
 * while a non-blank one marks an edit, where only the option list can change. The project database
 * is taken from LoadingDialogs.openProject with a non-null cast, so these actions need an open
 * project.
 */
package app.attributes2

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.FieldDefinition
import app.db.AttributeDataType
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import app.gnss.AppUtils
import app.layers.GenericListAdapter
import np.com.softwel.swmaps.R

class AttributeDialogClickListener(
    private val fragment: AttributeEditorFragment,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                fragment.dialog?.dismiss()
            }

            1 -> {
                // Edit path: the name is fixed, so only Options attributes have anything to save;
                // other types just close the sheet.
                if (fragment.attributeName.isNotBlank()) {
                    val binding = fragment.binding
                    if (binding != null) {
                        val typeSpinner =
                            binding.spnAttrType as Spinner
                        val dataType =
                            typeSpinner.selectedItem as AttributeDataType
                        if (dataType == AttributeDataType.Options) {
                            val database =
                                LoadingDialogs.openProject.value as ProjectDatabase
                            // The joined text is split back on the '||' separator below, giving
                            // one list entry per option.
                            val optionsList = fragment.optionsListAdapter.joinItems()
                            val attributes = ProjectHelper.getProjectAttributes(database)
                            val fieldDefinition =
                                attributes.find { it.name == fragment.attributeName }
                            if (fieldDefinition != null) {
                                // The found definition's choices are replaced in place and handed
                                // to onAttributeUpdated; this listener writes nothing to the
                                // database itself.
                                fieldDefinition.fieldChoices =
                                    optionsList.split("||").toMutableList()
                                Toast.makeText(
                                    fragment.requireContext(),
                                    fragment.getString(R.string.attribute_saved), Toast.LENGTH_SHORT
                                ).show()
                                fragment.onAttributeUpdated(fieldDefinition)
                            }
                        }

                        fragment.dialog?.dismiss()
                    }
                } else {
                    val binding = fragment.binding
                    if (binding != null) {
                        val database =
                            LoadingDialogs.openProject.value as ProjectDatabase
                        val nameInput = binding.txtAttrName as EditText
                        // The name is trimmed before use, so '  Depth ' is stored as 'Depth'.
                        val name = nameInput.text.toString().trim()
                        if (name.isBlank()) {
                            Toast.makeText(
                                fragment.requireContext(),
                                fragment.getString(R.string.please_enter_attribute_name),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            val attributes = ProjectHelper.getProjectAttributes(database)
                            val loweredName = name.lowercase()
                            // The duplicate check ignores case and surrounding spaces: entering
                            // 'depth' is refused when 'Depth ' already exists.
                            val exists = attributes.any { it.name.trim().lowercase() == loweredName }
                            if (exists) {
                                Toast.makeText(
                                    fragment.requireContext(),
                                    fragment.getString(
                                        R.string.attribute_having_name_exists,
                                        name
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Returning here leaves the sheet open, so the user can change the
                                // name.
                                return
                            } else {
                                val typeSpinner =
                                    binding.spnAttrType as Spinner
                                val dataType =
                                    typeSpinner.selectedItem as AttributeDataType
                                var optionsText = ""
                                // optionsText stays empty for Text and Numeric types.
                                if (dataType == AttributeDataType.Options) {
                                    optionsText = fragment.optionsListAdapter.joinItems()
                                }

                                // An Options attribute needs at least one choice; the sheet stays
                                // open until one is added.
                                if (dataType == AttributeDataType.Options && optionsText.isBlank()) {
                                    Toast.makeText(
                                        fragment.requireContext(),
                                        fragment.getString(R.string.atleast_one_choice),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // For non-Options types the empty optionsText splits into a
                                    // list holding one empty string, so the choice list passed
                                    // here is never empty; length is always 50.
                                    val field = FieldDefinition(
                                        name,
                                        "",
                                        dataType,
                                        optionsText.split("||").toMutableList(),
                                        length = 50
                                    )
                                    // The new definition goes to onAttributeAdded, and storing it
                                    // is left to that callback.
                                    fragment.onAttributeAdded(field)
                                    Toast.makeText(
                                        fragment.requireContext(),
                                        fragment.getString(R.string.attribute_added),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    fragment.dialog?.dismiss()
                                }
                            }
                        }
                    }
                }
            }

            2 -> {
                val context: Context = fragment.requireContext()
                // The confirm dialog is created first and then configured by newInstance, which
                // takes it as its first argument.
                val confirmDialog: ConfirmDialogFragment = ConfirmDialogFragment()
                val btnText1 = context.getString(R.string.no)
                val title: String = context.getString(R.string.delete_attribute)
                val msg: String = context.getString(R.string.delete_attribute_msg)
                val btnText2 = context.getString(R.string.yes)
                // Yes is passed as the positive button and No as the negative one.
                ConfirmDialogFragment.newInstance(
                    confirmDialog,
                    title,
                    msg,
                    btnText2,
                    btnText1,
                    true
                )

                // Runs only on Yes: removes the attribute being edited from the project, notifies
                // onAttributeUpdated, then closes the editor sheet; for a new attribute it only
                // closes the sheet.
                confirmDialog.onPositive = {
                    if (fragment.editingAttribute != null) {
                        val database =
                            LoadingDialogs.openProject.value as ProjectDatabase
                        val fieldDefinition = fragment.editingAttribute
                        if (fieldDefinition != null) {
                            ProjectHelper.removeAttributeFromProject(
                                fieldDefinition,
                                database
                            )
                        }
                        fragment.onAttributeUpdated(fieldDefinition!!)
                    }

                    fragment.dialog?.dismiss()
                }
                val tag = confirmDialog.tag
                confirmDialog.show(fragment.parentFragmentManager, tag)
            }

            else -> {
                // Any action other than 0, 1 or 2 lands here (the editor uses 3) and opens a text
                // prompt for one new option.
                val dialog = AppUtils.newDialog(
                    title = fragment.getString(R.string.add_option),
                    message = fragment.getString(R.string.enter_option_value),
                    hint = "",
                    positiveButton = fragment.getString(R.string.add),
                    negativeButton = fragment.getString(R.string.cancel),
                    cancelOnTouch = true,
                    text = ""
                )
                // The confirmed text goes to whichever list backs lstOptions: an ArrayAdapter or
                // GenericListAdapter set on it directly; otherwise optionsListAdapter when
                // optionsView has no parent; otherwise a rebuilt list.
                dialog.onTextConfirmed = { option: String ->
                    val adapterClass: Class<out Any?>? =
                        (fragment.binding?.lstOptions as? ListView)?.adapter?.javaClass
                    if ((adapterClass == ArrayAdapter::class.java) or
                        (adapterClass == GenericListAdapter::class.java)
                    ) {
                        val adapter =
                            (fragment.binding?.lstOptions as ListView).adapter
                        if (adapter is GenericListAdapter) adapter.addItem(option)
                        else (adapter as ArrayAdapter<Any>).add(option)
                    } else if (fragment.binding?.optionsView?.parent == null) {
                        fragment.optionsListAdapter.addItem(option)
                    } else {
                        val parentLayout =
                            fragment.binding?.optionsView?.parent as LinearLayout
                        // Removing all children takes optionsView out too, and the fresh adapter
                        // below starts with only the new option.
                        parentLayout.removeAllViews()

                        fragment.optionsListAdapter = GenericListAdapter(arrayListOf<Any>(option), 0)
                        val newListView = ListView(fragment.requireContext())
                        newListView.adapter = fragment.optionsListAdapter
                        parentLayout.addView(newListView)
                    }

                    fragment.binding?.optionsView?.visibility = View.VISIBLE
                }
                // The prompt is shown on the activity's fragment manager with no tag.
                dialog.show(fragment.requireActivity().supportFragmentManager, null)
            }
        }
    }
}
