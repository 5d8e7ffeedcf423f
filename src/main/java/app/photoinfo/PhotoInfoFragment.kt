/*
 * Shows one photo's details in a sidebar, looked up by the UUID passed in the fragment arguments.
 * onViewCreated first calls populateFeatureInfo, which reads the photo row and the photo's last
 * recorded point from the open project into the photo and location fields. Only when that succeeds
 * are the buttons wired and updateInfo run to fill the labels and image from those fields. Editing
 * remarks writes to the photos table, replaces the photo field and re-runs updateInfo, while
 * tapping the image hands the file to another app. Every project lookup takes
 * LoadingDialogs.openProject, and reopens the last project when it is null.
 */
package app.photoinfo

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import app.callbacks.Prefs
import app.callbacks.LoadingDialogs
import app.callbacks.SidebarFragment
import app.callbacks.UnitFormatter
import crs.UtmAutoCrs
import app.data.model.Photo
import app.data.model.TrackPoint
import app.geo.GeoUtils
import app.gnss.AppUtils
import app.io.getLongColumn
import app.io.getStringColumn
import app.layers2.DialogButtonListener
import app.map.MultiActionClickListener
import app.map4.MapViewModel
import app.ui.binding.PhotoInfoSidebarBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import np.com.softwel.swmaps.R

class PhotoInfoFragment : SidebarFragment() {
	val viewModel: MapViewModel by activityViewModels()

	/**
	 * Set by populateFeatureInfo before its lookup, and read only by getTitle.
	 */
	private var photoUuid: String? = null
	var photo: Photo? = null
	/**
	 * Last point loaded for the photo; updateInfo does nothing while this is null.
	 */
	private var location: TrackPoint? = null

	/**
	 * Non-null only between onCreateView and onDestroyView, so every use goes through a null-safe
	 * apply.
	 */
	private var binding: PhotoInfoSidebarBinding? = null


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
		// Inflate the layout for this fragment
		binding = PhotoInfoSidebarBinding.inflate(inflater, container, false)
		return binding!!.root
	}


	override fun onDestroyView() {
		binding = null
		super.onDestroyView()
	}


	/**
	 * Before populateFeatureInfo runs, photoUuid is null and the title reads "Photo null".
	 */
	override fun getTitle() = "Photo $photoUuid"


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		binding?.apply {
			try {
				val btnMaximize = btnMaximize

				// A missing argument or a failed lookup returns here, before any listener is set,
				// leaving the layout as inflated.
				if (!populateFeatureInfo(arguments?.getString("photo_uuid") ?: return)) return

				btnClose.setOnClickListener { listener?.closeSidebarFragment(true) }
				btnMaximize.setOnClickListener(MultiActionClickListener(8, this@PhotoInfoFragment, this))
				updateMaximizeIcon(btnMaximize)

				updateInfo()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}


	private fun updateInfo() {
		binding?.apply {
			val photo = this@PhotoInfoFragment.photo ?: return
			val location = this@PhotoInfoFragment.location ?: return
			val lblElevation = lblElevation
			val lblElevationTitle = lblElevationTitle
			val img = img

			// Update the content of the views with the retrieved attributes
			val projectDatabase = LoadingDialogs.openProject.value ?: run {
				// The !! assumes openLastProject has set openProject; if it has not, this throws.
				GeoUtils.openLastProject()
				LoadingDialogs.openProject.value!!
			}
			val photomediaDir = projectDatabase.getMediaDir()
			val uriString = File(photomediaDir, photo.photoPath).absolutePath
			val imageUri = Uri.parse(uriString)

			img.setImageURI(imageUri)
			txtTitle.text = getString(R.string.photo_1, photo.id)

			// A project without a projection falls back to an automatic UTM CRS for the coordinate
			// labels.
			val projection = projectDatabase.projection.value ?: UtmAutoCrs()
			val latLon = UnitFormatter.formatCoordinatePair(location.lat, location.lon, projection)

			lblRemarks.text = photo.remarks
			lblLatitude.text = latLon.first
			lblLongitude.text = latLon.second

			// The preference picks both the title and the height shown: orthometric height or
			// elevation.
			if (Prefs.isLabelOrthoHeight()) {
				lblElevationTitle.text = getString(R.string.ortho_ht)
				lblElevation.text = UnitFormatter.formatAltitude(location.orthoHeight)
			} else {
				lblElevationTitle.text = getString(R.string.elevation)
				lblElevation.text = UnitFormatter.formatAltitude(location.elv)
			}

			lblBearing.text = UnitFormatter.formatBearing(location.bearing)
			lblTimestamp.text = UnitFormatter.formatDateTime(location.time)
			lblAccuracy.text = getString(R.string.accuracy_2, UnitFormatter.formatDistance(location.accuracyH), UnitFormatter.formatDistance(location.accuracyV))

			// Set button click listeners
			btnEdit.setOnClickListener {
				// Handle edit button click
				val dialog = AppUtils.newDialog(
					getString(R.string.edit_remarks), "",
					"", getString(R.string.save), getString(R.string.cancel), true, this@PhotoInfoFragment.photo!!.remarks)
				// New Photo keeps id, uuid and path and only swaps remarks; re-running updateInfo
				// also rebinds these listeners to the updated photo.
				dialog.onTextConfirmed = { remarks: String ->
					val newPhoto = Photo(photo.id, photo.uuid, remarks, photo.photoPath)
					projectDatabase.updateByUuid("photos", ContentValues().apply { put("remarks", remarks) }, arrayOf(photo.uuid))
					this@PhotoInfoFragment.photo = newPhoto
					updateInfo()
				}
				dialog.show(parentFragmentManager, "")
			}

			btnDelete.setOnClickListener {
				// Handle delete button click
				// Show a confirmation dialog before deleting the photo
				MaterialAlertDialogBuilder(requireContext())
					.setTitle(R.string.delete_photo)
					.setMessage(R.string.delete_photo_msg)
					.setIcon(R.drawable.baseline_warning_36)
					// DialogButtonListener 1 deletes the photo, reloads the photo layer and closes the
					// sidebar.
					.setPositiveButton(R.string.yes, DialogButtonListener(this@PhotoInfoFragment, 1))
					.setNegativeButton(R.string.no, null)
					.show()
			}

			img.setOnClickListener {
				// Retrieve the photo file from storage using the photo attribute
				val photo = this@PhotoInfoFragment.photo ?: return@setOnClickListener
				val photoDir = (LoadingDialogs.openProject.value ?: run {
					GeoUtils.openLastProject()
					LoadingDialogs.openProject.value!!
				}).getMediaDir()
				val photoFile = File(photoDir, photo.photoPath)

				// Create an intent to view the photo in a separate app
				val intent = Intent()
				intent.action = Intent.ACTION_VIEW
				// The authority is the package name plus ".provider" and must match the app's
				// declared FileProvider, or getUriForFile throws.
				val photoUri = FileProvider.getUriForFile(requireActivity(), "${requireActivity().applicationContext.packageName}.provider", photoFile)
				// Lets the receiving viewer read the content URI without file permissions of its
				// own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				intent.setDataAndType(photoUri, "image/*")
				startActivity(intent)
			}
		}
	}


	/** Loads the photo with the given UUID and the last point recorded for it.
	  * Returns false if either of them is missing.
	  */
	private fun populateFeatureInfo(photoUuid: String): Boolean {
		this.photoUuid = photoUuid
		val projectDatabase = LoadingDialogs.openProject.value ?: run {
			GeoUtils.openLastProject()
			LoadingDialogs.openProject.value!!
		}
		// rowid is selected explicitly because * does not include it; it becomes the photo id.
		val cursor = projectDatabase.rawQueryWithArgs(
				"SELECT rowid,* FROM photos WHERE uuid=?",
				arrayOf(photoUuid))
		var photo: Photo? = null
		if (cursor != null) {
			// Only the first matching row is used if several share the UUID.
			if (cursor.moveToFirst()) {
				photo = Photo(cursor.getLongColumn("rowid"),
					  cursor.getStringColumn("uuid"),
					  cursor.getStringColumn("remarks"),
					  cursor.getStringColumn("photo_path"))
			}
			// Closed whether or not a row was found.
			cursor.close()
		}
		if (photo == null) return false
		this.photo = photo
		val pointsProject = LoadingDialogs.openProject.value ?: run {
			GeoUtils.openLastProject()
			LoadingDialogs.openProject.value!!
		}
		// An empty point list returns false with photo already set but location still null, so
		// onViewCreated stops before updateInfo.
		val location = GeoUtils.loadPointsForFeature(pointsProject, photo.uuid).lastOrNull() ?: return false
		this.location = location
		return true
	}
}
