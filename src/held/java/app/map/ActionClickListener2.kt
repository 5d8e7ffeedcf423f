package app.map

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import app.callbacks.ActionCallback
import app.gnss.sidebar.ActionDispatcher
import app.data.model.AttributeField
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
import app.attributes3.AttributeDraft
import np.com.softwel.swmaps.R

/**
 * One listener serves several screens. The kind picks the branch, and owner, binding and model are
 * cast to that branch's types, so a mismatched combination throws ClassCastException on click.
 */
class ActionClickListener2 :
    View.OnClickListener {

    val kind: Int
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
     * This builds kind 3, which runs the else branch, as does every kind other than 0, 1 and 2.
     */
    constructor(

        model: ProjectDatabase,
        owner: AttributeDraft,
        binding: ProjectAttributesFragment
    ) : this(owner, binding, model, 3)

    override fun onClick(view: View?) {
        return when (kind) {
            0 -> {
                val owner = owner as TrackInfoFragment
                val binding = binding as FormLayoutBinding
                val db = model as ProjectDatabase
                val track = owner.currentTrack
                // Remarks are trimmed before they are stored. With no current track, nothing is
                // saved, but the toast still shows.
                if (track != null) {
                    track.remarks =
                        (binding.inputLayoutExtra as EditText).text.toString().trim()
                }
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

                val popup = PopupMenu(
                    owner.activity,
                    binding.btnEdit as ImageButton
                )

                popup.menuInflater.inflate(
                    R.menu.attribute_menu,
                    popup.menu
                )

                // PopupMenu does not show item icons unless this is forced.
                popup.setForceShowIcon(true)

                popup.setOnMenuItemClickListener(
                    androidx.work.e(1, owner, attr)
                )

                popup.show()
                Unit
            }
            2 -> {
                val owner =
                    owner as GpkgLayerAdapter
                val binding = binding as LayerTableStyles
                val feature = model as FeatureBinding

                val style =
                    owner.context as AppCompatActivity
                val styleFragment = ProjectHelper.newStyleFragment(
                    owner.layer.source.path,
                    binding.tableName,
                    binding.geomType,
                    binding.styleBuffer.items
                )
                // The style sheet reports back through a callback that holds this table's styles
                // and the feature.
                styleFragment.defaultFactory =
                    ActionCallback(
                        3,
                        binding,
                        feature
                    )
                styleFragment.show(
                    style.supportFragmentManager,
                    styleFragment.tag
                )
                Unit
            }
            else -> {
                val owner = owner as AttributeDraft
                val binding =
                    binding as ProjectAttributesFragment
                val db = model as ProjectDatabase
                // While the database is locked, the click does nothing and no editor opens.
                if (!db.isLocked()) {
                    val name = owner.name
                    val dataType = owner.dataType
                    val value = owner.value
                    val fieldChoices = owner.fieldChoices.toMutableList()
                    val bottomSheet =
                        AttributeEditorFragment()
                    val args = Bundle()
                    // The editor receives only the attribute name, under the key "attrName".
                    args.putString("attrName", name)
                    bottomSheet.arguments = args
                    bottomSheet.onAttributeUpdated =
                        ActionDispatcher(8, binding, owner)
                    bottomSheet.onOptionChanged =
                        AttributeCallback(binding, 1)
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
