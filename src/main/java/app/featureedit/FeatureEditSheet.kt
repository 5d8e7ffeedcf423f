/*
 * Shows a non-cancelable bottom sheet for editing the attributes of one selected map feature.
 * onViewCreated reads the layer's column list and the feature's current values from its style
 * buffer. It builds one row for each writable text, numeric or boolean column, records each as an
 * Attribute in attributeFields, and hands that Attribute and this sheet to a text watcher or
 * spinner listener. Save and Close clicks go to SheetClickListener, which for GeoPackage layers
 * calls updateRecord to write the row through SQLite. selection must be set before the view is
 * created, or no rows are built.
 */
package app.featureedit

import android.content.ContentValues
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.db.AttributeItemBinding
import app.db.ProjectStore
import app.ui.binding.SheetExtFeatureEditBinding
import app.map4.ExtAttributeField
import app.map4.ColumnType
import app.overlay.OverlayLayer
import app.welvilix.SpinnerSelectionListener
import model.Attribute
import np.com.softwel.swmaps.R
import ui.bottomsheet.NonCancelableBottomSheet
import ui.projectattributes.AttributeTextWatcher

class FeatureEditSheet : NonCancelableBottomSheet() {
    /**
     * The feature being edited; when it is null at view creation, the sheet shows its buttons but
     * no attribute rows.
     */
    var selection: OverlayLayer? = null
    /**
     * Set in onCreateView and cleared in onDestroyView, so code running outside the view's
     * lifetime sees null.
     */
    var binding: SheetExtFeatureEditBinding? = null
    /**
     * One Attribute for each column the sheet handles, in column order; SheetClickListener looks
     * them up by name when saving.
     */
    val attributeFields = ArrayList<Attribute>()
    /**
     * Read by SheetClickListener as the names of the attributes to save; nothing in this class
     * adds to it, and while it is empty Save does nothing.
     */
    val attributeValues = ArrayList<String>()

    /**
     * Runs after a successful save, just before the sheet is dismissed.
     */
    var onSaved: () -> Unit = {}


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Binds views by hand: each required child is looked up in turn, and i tracks the ID being
        // checked so the exception can name the first one that is missing.
        val inflate = inflater.inflate(R.layout.sheet_ext_feature_edit, container, false)
        var i = R.id.btnClose
        val btnClose: ImageButton? = ViewBindings.findChildViewById(inflate, i)
        if (btnClose != null) {
            i = R.id.btnSave
            val btnSave: Button? = ViewBindings.findChildViewById(inflate, i)
            if (btnSave != null) {
                val constraintLayout = inflate as ConstraintLayout
                i = R.id.lstAttributes
                val lstAttributes: LinearLayout? = ViewBindings.findChildViewById(inflate, i)
                if (lstAttributes != null) {
                    i = R.id.txtTitle
                    // The title view must exist, but it is not kept in the binding.
                    if (ViewBindings.findChildViewById<TextView>(inflate, i) != null) {
                        this.binding = SheetExtFeatureEditBinding(constraintLayout, btnClose, btnSave, lstAttributes)
                        return constraintLayout
                    }
                }
            }
        }
        // Reached only when a lookup above returned null, so i holds that view's ID.
        throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(i))
    }

    override fun onDestroyView() {
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val uiBinding = this.binding
        if (uiBinding != null) {
            // Action 0 saves and action 1 closes; SheetClickListener acts on these codes.
            uiBinding.btnSave.setOnClickListener(SheetClickListener(
                this,
                    0
            ))
            uiBinding.btnClose.setOnClickListener(SheetClickListener(
                this,
                    1
            ))
            // The buttons are wired before this check, so Close still works when there is no
            // selection.
            val sh = selection ?: return
            val feature = sh.shape
            val binding = sh.findBinding()
            // The style buffer's primary list holds the table's columns.
            @Suppress("UNCHECKED_CAST")
            val fieldValues = binding.styleBuffer.primary as ArrayList<ExtAttributeField>
            for (field in fieldValues) {
                val isReadOnly = field.readonly
                val fieldName = field.name
                val fieldType = field.dataType
                // Read-only columns get no row and no Attribute, so they are never part of a save.
                if (isReadOnly) continue
                val value = binding.styleBuffer.getValueByField(feature.index, fieldName)
                // Only text-input columns and booleans are editable; other types are skipped after
                // their value has been read.
                if (!fieldType.hasTextInput() && fieldType != ColumnType.BOOLEAN) {
                    continue
                }
                val attr = Attribute(fieldName, fieldType, value)
                attributeFields.add(attr)
                // The Attribute is recorded even when the binding is gone, but then no row is
                // added for it.
                val uiBinding2 = this.binding ?: continue
                val rowBinding = AttributeItemBinding.inflate(layoutInflater)
                val spinner = rowBinding.attributeValues
                val edtValue = rowBinding.attributeFieldValue
                val txtAttribute = rowBinding.attributeFieldLabel
                val txtGeometry = rowBinding.attributeLabel
                // Every optional part of the row is hidden first, and the branch below shows only
                // the widget for this column type.
                rowBinding.attributeFieldIcon.visibility = View.GONE
                txtGeometry.visibility = View.GONE
                spinner.visibility = View.GONE
                edtValue.visibility = View.GONE
                rowBinding.checklist.visibility = View.GONE
                txtAttribute.text = fieldName
                // Ordinal 0 gets free text, 1 a signed whole number, 2 a signed decimal and 3 a
                // two-entry spinner; any other ordinal keeps every input hidden, leaving only the
                // label.
                when (fieldType.ordinal) {
                    0 -> {
                        edtValue.visibility = View.VISIBLE
                        edtValue.inputType = InputType.TYPE_CLASS_TEXT
                    }

                    2 -> {
                        edtValue.visibility = View.VISIBLE
                        // The input-type flags are distinct bits, so adding them gives the same
                        // value as combining them with bitwise or.
                        edtValue.inputType =
                            InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_CLASS_NUMBER
                    }

                    1 -> {
                        edtValue.visibility = View.VISIBLE
                        edtValue.inputType = InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_CLASS_NUMBER
                    }

                    3 -> {
                        // Position 0 is false and position 1 is true, which the setSelection call
                        // below relies on.
                        val values = arrayOf(getString(R.string.false_label), getString(R.string.true_label))
                        val adapter = ArrayAdapter(
                            requireContext(),
                            android.R.layout.simple_spinner_dropdown_item,
                            values
                        )
                        spinner.adapter = adapter
                        spinner.visibility = View.VISIBLE
                    }

                }
                if (fieldType.hasTextInput()) {
                    // The value is shown through a string template, so a null value appears as the
                    // text null.
                    edtValue.setText("${attr.value}")
                } else if (fieldType == ColumnType.BOOLEAN) {
                    // A Boolean is used as is, a number is true when non-zero, and anything else
                    // is false.
                    val booleanValue = when (val v = attr.value) {
                        is Boolean -> v
                        is Number -> v.toLong() != 0L
                        else -> false
                    }
                    // Example: a stored 0L gives false and selects position 0, while a stored 5
                    // gives true and selects position 1.
                    spinner.setSelection(if (booleanValue) 1 else 0)
                }
                if (fieldType == ColumnType.BOOLEAN) {
                    // Listeners are attached only after the initial value has been put into the
                    // widget.
                    spinner.onItemSelectedListener = SpinnerSelectionListener(
                        attr,
                        this,
                        3
                    )
                } else if (fieldType.hasTextInput()) {
                    edtValue.addTextChangedListener(AttributeTextWatcher(1, this, attr))
                }
                val layout = uiBinding2.lstAttributes
                // Rows are appended in column order, beneath any rows already in the list.
                layout.addView(rowBinding.root)
            }
        }
    }

    /**
     * Writes the edited values to one row of a SQLite table through db.database, then closes that
     * database whatever the outcome. Keys with no matching column are skipped, and each value is
     * converted according to the column type's ordinal; a value of the wrong type is stored as
     * null. The row is matched on the primary-key column, or on rowid when no column is marked
     * primary. On success the sheet shows a message, calls onSaved and dismisses itself; otherwise
     * it shows a failure message.
     */
    fun updateRecord(db: ProjectStore, tableName: String, rowIndex: Int, fields: ArrayList<ExtAttributeField>, updatedValues: HashMap<String, Any?>) {
        var successful = false
        // When the database is not open, nothing is written and the save is reported as failed.
        db.database?.let { database ->
            val contentValues = ContentValues()
            for(name in updatedValues.keys) {
                val field = fields.firstOrNull { it.name == name }
                if (field == null) continue
                val value = updatedValues[name]
                when (field.dataType.ordinal) {
                    0,5,6 -> { contentValues.put(name, value as? String) }
                    // The text watcher stores an edited integer as Int, the loader a stored one as Long.
                    1 -> { contentValues.put(name, (value as? Number)?.toLong()) }
                    2 -> { contentValues.put(name, value as? Double) }
                    // Example: true stores 1, while false, null or any non-Boolean value stores 0.
                    3 -> { contentValues.put(name, if (value as? Boolean == true) 1 else 0) }
                    4 -> { contentValues.put(name, value as? ByteArray)}
                    else -> {}
                }
            }
            try {
                // rowIndex is bound as a string argument, and it is matched against whichever key
                // column was chosen.
                val pkName = fields.firstOrNull { it.primaryKey }?.name ?: "rowid"
                val i = database.update(tableName, contentValues, "$pkName=?", arrayOf(rowIndex.toString()))
                // Only exactly one changed row counts as success; zero rows means no row had that
                // key.
                if (i == 1) {
                    successful = true
                }
            } catch (e: Exception) {
                // Any SQLite error is logged and treated as a failed save.
                e.printStackTrace()
            }
        }
        db.database?.close()
        if (successful) {
            Toast.makeText(requireContext(), R.string.attributes_saved, Toast.LENGTH_SHORT).show()
            onSaved()
            dismiss()
        } else {
            Toast.makeText(requireContext(), R.string.failed_to_save_attributes, Toast.LENGTH_SHORT).show()
        }
    }

}
