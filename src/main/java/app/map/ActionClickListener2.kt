/*
 * Handles the clicks for four kinds of list item or form control. The kind number chosen at
 * construction decides how the three stored objects are cast and what the click does. Kind 0 saves
 * a track's remarks. Kind 1 opens an attribute's edit or delete menu. Kind 2 opens a layer style
 * editor. Any other kind opens an attribute editor bottom sheet. The sheets and popups it opens
 * call back into the owning adapter, fragment or layer, which then redraw themselves after a
 * change.
 */
package app.map

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import app.attributes.AttributeEditFragment
import app.gnss.sidebar.ActionDispatcher
import app.data.model.AttributeField
import app.data.model.FieldDefinition
import app.db.ProjectDatabase
import app.layers.AttributeListAdapter
import app.layers.GpkgLayerAdapter
import app.overlay.LayerTableStyles
import app.net.call.FeatureBinding
import app.ui.binding.CardItemBinding
import app.ui.binding.FormLayoutBinding
import app.attributes2.AttributeEditorFragment
import app.context.ProjectHelper
import ui.projectattributes.AttributeCallback
import ui.projectattributes.ProjectAttributesFragment
import app.map4.ExtAttributeField
import np.com.softwel.swmaps.R

/**
 * One listener class serves several screens; only kind ties each instance to the screen that built
 * it.
 */
class ActionClickListener2 :
    View.OnClickListener {

    /**
     * 0 saves track remarks, 1 opens the attribute popup, 2 opens the layer style editor, and any
     * other value opens the field editor.
     */
    val kind: Int
    /**
     * These three are stored untyped and only cast in onClick, so a wrong pairing for a kind
     * throws ClassCastException at click time, not when the listener is built.
     */
    val owner: Any
    val binding: Any
    val model: Any

    constructor(
        owner: Any,
        binding: Any,
        model: Any,
        kind: Int
    ) {
        this.kind = kind
        this.owner = owner
        this.binding = binding
        this.model = model
    }

    /**
     * Reorders its arguments into the primary constructor: the field becomes owner, the fragment
     * becomes binding and the database becomes model, with kind fixed at 3, which is handled by
     * the else branch.
     */
    constructor(

        model: ProjectDatabase,
        owner: FieldDefinition,
        binding: ProjectAttributesFragment
    ) : this(owner, binding, model, 3)

    override fun onClick(view: View?) {
        return when (kind) {
            0 -> {
                val owner = owner as TrackInfoFragment
                val binding = binding as FormLayoutBinding
                val db = model as ProjectDatabase
                val track = owner.currentTrack
                if (track != null) {
                    // Leading and trailing whitespace is trimmed, so "  muddy  " is stored as
                    // "muddy".
                    track.remarks =
                        (binding.inputLayoutExtra as EditText).text.toString().trim()
                }
                // The save is skipped when no track is set, but the toast below still appears.
                owner.currentTrack?.save(db)
                Toast.makeText(
                    owner.requireContext(),
                    R.string.saved,
                    Toast.LENGTH_SHORT
                ).show()
                Unit
            }
            1 -> {
                val owner =
                    owner as AttributeListAdapter
                val binding = binding as CardItemBinding
                val attr = model as AttributeField

                // Anchoring to the edit button makes the menu open next to that card's button.
                val popup = PopupMenu(
                    owner.activity,
                    binding.btnEdit as ImageButton
                )

                popup.menuInflater.inflate(
                    R.menu.attribute_menu,
                    popup.menu
                )

                // Without this, PopupMenu hides the icons defined in the menu resource.
                popup.setForceShowIcon(true)

                // Delete asks through the adapter's menu callback; edit opens the field's editor.
                popup.setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.action_delete_attribute) {
                        owner.onMenuClick(attr)
                    } else {
                        val sheet = AttributeEditFragment()
                        // The sheet is given the adapter's layer id and this field's uuid as
                        // arguments.
                        sheet.arguments = Bundle().apply {
                            putString("layerId", owner.layerId)
                            putString("fieldId", attr.uuid)
                        }
                        // After a save, the adapter reloads so the card shows the edited field.
                        sheet.onSaveCallback = { owner.refresh() }
                        sheet.show(owner.activity.supportFragmentManager, sheet.tag)
                    }
                    // Returning true marks every item click as handled.
                    true
                }

                popup.show()
                Unit
            }
            2 -> {
                val owner =
                    owner as GpkgLayerAdapter
                val binding = binding as LayerTableStyles
                val feature = model as FeatureBinding

                // This requires the adapter to have been built with an AppCompatActivity context;
                // any other context throws here.
                val style =
                    owner.context as AppCompatActivity
                // The primary style list is cast unchecked to ArrayList<ExtAttributeField>; a list
                // of any other type would only fail later, when its elements are read.
                val styleFragment = ProjectHelper.createLayerStyleFragment(
                    owner.layer.layer.uuid,
                    binding.tableName,
                    binding.geomType,
                    binding.styleBuffer.primary as ArrayList<ExtAttributeField>
                )
                // After a save the layer's styles are read again and the rows show the new style.
                styleFragment.callback = {
                    owner.layer.refresh()
                    owner.notifyDataSetChanged()
                }
                styleFragment.show(
                    style.supportFragmentManager,
                    styleFragment.tag
                )
                Unit
            }
            else -> {
                val owner = owner as FieldDefinition
                val binding =
                    binding as ProjectAttributesFragment
                val db = model as ProjectDatabase
                // While the project is locked the click does nothing.
                if (!db.isLocked()) {
                    val name = owner.name
                    val dataType = owner.dataType
                    val value = owner.value
                    val fieldChoices = owner.fieldChoices.toMutableList()
                    val bottomSheet =
                        AttributeEditorFragment()
                    val args = Bundle()
                    args.putString("attrName", name)
                    bottomSheet.arguments = args
                    // Updates from the editor are passed to ActionDispatcher with code 8, together
                    // with the fragment and this field.
                    bottomSheet.onAttributeUpdated =
                        { ActionDispatcher(8, binding, owner)(it) }
                    // If the changed option is null, the field's own name is reported instead.
                    bottomSheet.onOptionChanged =
                        { AttributeCallback(binding, 1)(it?.name ?: name) }
                    bottomSheet.show(
                        binding.parentFragmentManager,
                        bottomSheet.tag
                    )
                }
                Unit
            }
        }
    }

}
