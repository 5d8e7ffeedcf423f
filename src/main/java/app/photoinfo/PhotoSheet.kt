/*
 * Shows a bottom sheet for one photo file in the open project's media folder, together with a GNSS
 * fix. The user can either store the photo as a record or discard the file. onCreateView builds a
 * FormLayoutBinding only if every required view is present. onViewCreated then resolves the file
 * from the "photo" argument, wires the two click handlers, loads the image and fills six labels
 * from photoData. The binding is shared by these callbacks and cleared in onDestroyView, so the
 * handlers re-read it and stop once it is gone. Saving passes photoData, the file and the
 * inputName text to ProjectHelper.savePhotoRecord.
 */
package app.photoinfo

import app.callbacks.requireValue
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.callbacks.LoadingDialogs
import app.callbacks.UnitFormatter
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.gnss.GnssFix
import app.io.deleteFile
import app.map4.MapViewModel
import app.ui.binding.FormLayoutBinding
import ui.bottomsheet.NonCancelableBottomSheet
import crs.Crs
import crs.UtmAutoCrs
import np.com.softwel.swmaps.R
import java.io.File

class PhotoSheet : NonCancelableBottomSheet() {

    /**
     * Non-null only between a successful onCreateView and onDestroyView. onViewCreated and the
     * save handler return early while it is null.
     */
    var binding : FormLayoutBinding? = null
    /**
     * activityViewModels scopes this to the host activity, so savePhotoRecord gets the same
     * MapViewModel instance that other fragments of that activity get.
     */
    val viewModel : MapViewModel by activityViewModels()

    /**
     * Nothing in this class assigns it, so the creator must set it before the view is created for
     * the labels to show values. Saving is refused while it is null.
     */
    var photoData : GnssFix? = null
    /**
     * Read from the "photo" argument and taken as a name relative to the open project's media
     * directory.
     */
    var photoName : String? = null
    /**
     * Built in onViewCreated. It is passed to deleteFile when the photo is discarded or not found,
     * and to savePhotoRecord on save.
     */
    var photoFile : File? = null


    /**
     * Looks up each required view in a fixed order and returns the root only when all are found,
     * wrapping the kept ones in a FormLayoutBinding. missingId always holds the id being looked up
     * at the current depth, so a failure names the first absent view. For example, if btnClose and
     * btnSave exist but img does not, the message carries img's resource name. The textView11 to
     * textView18, txtRemarksLayout and txtTitle lookups only confirm presence; those views are not
     * kept.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_new_photo, container, false)
        // id of the view being looked up, reported if it is missing
        var missingId = R.id.btnClose
        val btnClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnClose)
        if (btnClose != null) {
            missingId = R.id.btnSave
            val btnSave = ViewBindings.findChildViewById<Button>(view, R.id.btnSave)
            if (btnSave != null) {
                // The layout's root must be a ConstraintLayout; any other root type throws
                // ClassCastException here.
                val root = view as ConstraintLayout
                missingId = R.id.img
                val img = ViewBindings.findChildViewById<ImageView>(view, R.id.img)
                if (img != null) {
                    missingId = R.id.lblAccuracy
                    val lblAccuracy = ViewBindings.findChildViewById<TextView>(view, R.id.lblAccuracy)
                    if (lblAccuracy != null) {
                        missingId = R.id.lblBearing
                        val lblBearing = ViewBindings.findChildViewById<TextView>(view, R.id.lblBearing)
                        if (lblBearing != null) {
                            missingId = R.id.lblElevation
                            val lblElevation = ViewBindings.findChildViewById<TextView>(view, R.id.lblElevation)
                            if (lblElevation != null) {
                                missingId = R.id.lblLatitude
                                val lblLatitude = ViewBindings.findChildViewById<TextView>(view, R.id.lblLatitude)
                                if (lblLatitude != null) {
                                    missingId = R.id.lblLongitude
                                    val lblLongitude = ViewBindings.findChildViewById<TextView>(view, R.id.lblLongitude)
                                    if (lblLongitude != null) {
                                        missingId = R.id.lblTimestamp
                                        val lblTimestamp = ViewBindings.findChildViewById<TextView>(view, R.id.lblTimestamp)
                                        if (lblTimestamp != null) {
                                            missingId = R.id.textView11
                                            if (ViewBindings.findChildViewById<TextView>(view, R.id.textView11) != null) {
                                                missingId = R.id.textView12
                                                if (ViewBindings.findChildViewById<TextView>(view, R.id.textView12) != null) {
                                                    missingId = R.id.textView13
                                                    if (ViewBindings.findChildViewById<TextView>(view, R.id.textView13) != null) {
                                                        missingId = R.id.textView14
                                                        if (ViewBindings.findChildViewById<TextView>(view, R.id.textView14) != null) {
                                                            missingId = R.id.textView17
                                                            if (ViewBindings.findChildViewById<TextView>(view, R.id.textView17) != null) {
                                                                missingId = R.id.textView18
                                                                if (ViewBindings.findChildViewById<TextView>(view, R.id.textView18) != null) {
                                                                    missingId = R.id.txtRemarks
                                                                    val txtRemarks = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.txtRemarks)
                                                                    if (txtRemarks != null) {
                                                                        missingId = R.id.txtRemarksLayout
                                                                        if (ViewBindings.findChildViewById<TextInputLayout>(view, R.id.txtRemarksLayout) != null) {
                                                                            missingId = R.id.txtTitle
                                                                            if (ViewBindings.findChildViewById<TextView>(view, R.id.txtTitle) != null) {
                                                                                binding = FormLayoutBinding(root, btnClose, btnSave, img,
                                                                                    lblAccuracy, lblBearing, lblElevation, lblLatitude,
                                                                                    lblLongitude, lblTimestamp, txtRemarks)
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the int id into its
        // full package:type/name string for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Cleared before super, so click handlers that fire afterwards see null and do nothing
        // instead of touching detached views.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return

        // Everything below runs only when the sheet has arguments. Without them the views stay
        // unpopulated and no click handlers are set.
        arguments?.let {
            // Because let is inline, a missing "photo" key returns from onViewCreated itself,
            // leaving every handler unset.
            photoName = it.getString("photo") ?: return
            if (photoName!!.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show()
                photoFile?.let { deleteFile(it) }
                dismiss()
            }

            // The open project's getMediaDir() is the base folder, and photoName is resolved
            // inside it.
            photoFile = File((LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).getMediaDir(), photoName!!)
            // A name that does not point to an existing file is reported with a toast and the
            // sheet is dismissed.
            if (!photoFile!!.exists()) {
                Toast.makeText(requireContext(), getString(R.string.photo_not_found), Toast.LENGTH_SHORT).show()
                photoFile?.let { deleteFile(it) }
                dismiss()
            }

            // Discarding passes the photo file to deleteFile and then closes the sheet.
            binding.spinnerFirst.setOnClickListener {
                photoFile?.let { deleteFile(it) }
                dismiss()
            }


            binding.spinnerSecond.setOnClickListener {
                // Re-reads the field rather than the captured local, so a click after
                // onDestroyView does nothing.
                val binding = this.binding ?: return@setOnClickListener
                val name = (binding.inputName as TextInputEditText).text.toString()

                // A missing fix is reported before a missing file. A record is written only when
                // both are present.
                if (photoData == null) {
                    Toast.makeText(requireContext(), R.string.location_not_available, Toast.LENGTH_SHORT).show()
                } else if (photoFile == null) {
                    Toast.makeText(requireContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show()
                } else {
                    // On success the sheet closes. On failure it stays open with an error toast,
                    // so the user can try again with the same file and typed name.
                    if (ProjectHelper.savePhotoRecord(viewModel, photoData!!, photoFile!!, name)) {
                        Toast.makeText(requireContext(), R.string.photo_saved, Toast.LENGTH_SHORT).show()
                        dismiss()
                    } else {
                        Toast.makeText(requireContext(), R.string.error_saving_photo, Toast.LENGTH_SHORT).show()
                    }
                }
            }


            (binding.inputValue as ImageView).setImageURI(Uri.parse(photoFile!!.absolutePath))


            val binding = this.binding ?: return
            val lblOne = binding.titleText
            val lblTwo = binding.subtitleText
            // These casts assume the binding's fields hold TextViews; any other view type throws
            // ClassCastException.
            val lblThree = binding.inputExtra as TextView
            val valueThree = binding.inputLayoutValue as TextView
            val txtName = binding.inputLayoutName as TextView
            val valueFour = binding.inputLayoutExtra as TextView

            // Without a fix, all six labels show the no-data string.
            if (photoData == null) {
                val noData = getString(R.string.txt_no_data)

                valueFour.setText(noData)
                txtName.setText(noData)
                valueThree.setText(noData)
                lblThree.setText(noData)
                lblTwo.setText(noData)
                lblOne.setText(noData)

            } else {
                // formatCoordinatePair formats both coordinates for the projection held in units.
                // The returned pair is destructured into the latitude and longitude text.
                val (latitude, longitude) = UnitFormatter.formatCoordinatePair(photoData!!.latitude, photoData!!.longitude, units)

                valueFour.setText(UnitFormatter.formatDateTime(photoData!!.timestamp))
                txtName.setText(latitude)
                valueThree.setText(longitude)
                lblThree.setText(UnitFormatter.formatAltitude(photoData!!.altitude))
                lblTwo.setText(UnitFormatter.formatBearing(photoData!!.bearing))
                // One label shows both accuracies through the accuracy_2 format string, horizontal
                // first, then vertical.
                lblOne.setText(getString(R.string.accuracy_2, UnitFormatter.formatDistance(photoData!!.horizontalAccuracy), UnitFormatter.formatDistance(photoData!!.verticalAccuracy)))
            }
        }
    }


    /**
     * Evaluated once when the sheet object is constructed, because property initializers run in
     * the constructor. It therefore reflects the open project's projection at that moment and
     * falls back to UtmAutoCrs when none is set.
     */
    val units : Crs = (LoadingDialogs.openProject.value ?: LoadingDialogs.openProject.requireValue() as ProjectDatabase).projection.value ?: UtmAutoCrs()
}
