/*
 * Handles button presses from the dialogs for a media attribute shown by AttributeListFragment. An
 * instance made with (fragment, item) reacts to the pressed index in one of three ways. Index 0
 * opens the attached file in an outside viewer through a FileProvider URI. Index 1 hands the field
 * to the fragment's captureMedia. Index 2 asks for confirmation in a second dialog, whose "yes"
 * button uses an instance made with (item, fragment). That instance deletes the file, clears the
 * value, saves the field, redraws the list and saves the whole feature.
 */
package app.quadevan

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.callbacks.LoadingDialogs
import app.db.AttributeType
import form.FormField
import app.geo.GeoUtils
import app.io.deleteFile
import np.com.softwel.swmaps.R

/**
 * The private kind chooses the role: 0 reacts to the action list, and any other value runs the
 * confirmed delete. The two public constructors take the same arguments in opposite order and set
 * kind to 1 or 0.
 */
class AttributeActionListener private constructor(
    private val kind: Int,
    private val item: FormField,
    private val fragment: AttributeListFragment
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                when (which) {
                0 -> {
                    val imageFile = item.file
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_VIEW)
                    // The authority is the package name plus ".provider", which has to match the
                    // app's declared FileProvider. The read-grant flag added below lets the
                    // outside viewer open this content URI.
                    val apkURI = FileProvider.getUriForFile(
                        fragment.requireActivity(),
                        fragment.requireActivity().applicationContext.packageName + ".provider",
                        imageFile
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    when (item.dataType) {
                        AttributeType.Audio -> {
                            intent.setDataAndType(apkURI, "audio/*")
                            fragment.startActivity(intent)
                        }

                        AttributeType.Video -> {
                            intent.setDataAndType(apkURI, "video/*")
                            fragment.startActivity(intent)
                        }

                        AttributeType.Photo -> {
                            intent.setDataAndType(apkURI, "image/*")
                            fragment.startActivity(intent)
                        }

                        else -> {}
                    }
                }

                1 -> {
                    fragment.captureMedia(item)
                }

                2 -> {
                    val builder = MaterialAlertDialogBuilder(fragment.requireContext())
                    builder.setIcon(R.drawable.baseline_warning_36)
                    builder.setTitle(R.string.delete_attribute)
                    builder.setMessage(
                        fragment.getString(
                            R.string.delete_attribute_question,
                            item.name
                        )
                    )
                    // Passing (item, fragment) picks the constructor that sets kind to 1, so "yes"
                    // runs the delete branch below.
                    builder.setPositiveButton(R.string.yes, AttributeActionListener(item, fragment))
                    builder.setNegativeButton(R.string.no, null)
                    builder.show()
                }
            }
        }

        else -> {
                // Runs only when the field has a sourceId, and it is used as the feature id in the
                // final save. The order matters: the file is removed and the value emptied before
                // the list is redrawn, so the row goes back to its capture icon.
                item.sourceId?.let {
                    val audioFile = item.file
                    deleteFile(audioFile)
                    item.currentValue = ""
                    // If no project is open, the last project is opened and then required to be
                    // set; the !! throws if that fails.
                    item.save(LoadingDialogs.openProject.value ?: run {
                        GeoUtils.openLastProject()
                        LoadingDialogs.openProject.value!!
                    })
                    fragment.renderAttributes()
                    Toast.makeText(fragment.context,
                        R.string.deleted,
                        Toast.LENGTH_SHORT).show()
                    fragment.saveFeature(it)
                }
        }
    }
    }

    constructor(item: FormField, fragment: AttributeListFragment) : this(
        kind = 1,
        item = item,
        fragment = fragment
    )

    constructor(fragment: AttributeListFragment, item: FormField) : this(
        kind = 0,
        item = item,
        fragment = fragment
    )
}
