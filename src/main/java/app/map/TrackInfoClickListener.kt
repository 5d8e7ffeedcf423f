/*
 * Turns taps in the track-recorder sidebar into actions chosen by the code passed at construction:
 * 0 closes the sidebar, 1 opens a colour picker, 2 starts or stops recording, and 3, 4 and every
 * other value open a numeric setting dialog for minimum distance, minimum time or required
 * accuracy. Each dialog reports back through a TrackSettingListener whose mode matches the
 * setting. Starting a track checks the name, refuses a case-insensitive duplicate, saves the new
 * Track and resets the shared TrackRecorder state. It then notifies the recorder's listeners, and
 * only after that takes the wake lock and starts TrackRecorderService.
 */
package app.map

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.Track
import app.io.getIntColumn
import app.io.getStringColumn
import app.util.getDouble
import java.util.UUID
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.tracks.TrackRecorderService
import tracking.TrackRecorder
import app.colorpicker.ColorPickerDialog
import com.google.android.material.textfield.TextInputEditText

class TrackInfoClickListener(
	private val fragment: TrackRecorderSidebarFragment,
	private val action: Int)
: View.OnClickListener {
	
	override fun onClick(view: View) {
		when (action) {
			0 -> {
				// With no listener the tap does nothing; any listener present must be a
				// MainActivity or the cast throws.
				fragment.listener?.let { (it as MainActivity).closeSidebarFragment(true) }
			}
			1 -> {
				val color = TrackRecorder.getTrackColor()
				// The picker opens on the recorder's current colour and reports its choice to
				// TrackSettingListener mode 0.
				val listener = TrackSettingListener(fragment, 0)
				val colorDialog = ColorPickerDialog()
				colorDialog.color = color
				colorDialog.showOpacity = true
				colorDialog.listener = listener
				colorDialog.show(fragment.parentFragmentManager, "")
			}
			2 -> {
				
				if (TrackRecorder.recording) {
					// Stopping only stops the service and then refills the form with a default
					// track name for the next recording.
					fragment.requireActivity().stopService(Intent(ProjectHelper.getAppContext(), TrackRecorderService::class.java))
					fragment.setDefaultTrackName()
				}
				else {
					val context = fragment.context ?: return
					val binding = fragment.binding ?: return
					val name = (binding.seekBar as TextInputEditText).text?.toString()?.trim().orEmpty()
					val remarks = (binding.colorPicker as TextInputEditText).text?.toString()?.trim().orEmpty()
					
					if (name.isBlank()) {
						Toast.makeText(context, fragment.getString(R.string.enter_track_name), Toast.LENGTH_SHORT).show()
						return
					}
					
					val db = LoadingDialogs.openProject.value
					
					// Check if a track with same name exists
					var exists: Track? = null
					// Both sides are upper-cased, so entering "River Walk" is refused when a track
					// named "RIVER WALK" already exists.
					val cursor = db!!.rawQueryWithArgs("SELECT * FROM tracks WHERE UPPER(name)=?", arrayOf(name.uppercase()))
					cursor?.use {
						if (it.moveToFirst()) {
							exists = Track(
								uuid = it.getStringColumn("uuid"),
								color = it.getIntColumn(0, "color"),
								name = it.getStringColumn("name"),
								remarks = it.getStringColumn("description"),
							)
						}
					}
					
					if (exists != null) {
						Toast.makeText(context, fragment.getString(R.string.track_having_name_exists, name), Toast.LENGTH_SHORT).show()
						return
					}
					
					val color = TrackRecorder.getTrackColor()
					
					if (TrackRecorder.recording) {
						TrackRecorder.stopRecording()
					}
					
					// Store color as last track color
					ProjectHelper.getPreferences().edit().putInt("TRACK_COLOR", color).apply()
					
					val track = Track(
						uuid = UUID.randomUUID().toString(),
						color = color,
						name = name,
						remarks = remarks,
					)
					
					track.save(db)
					
					// Shared recorder state is reset for the new track, so distance, points and
					// their count start from zero and the last time and best accuracy from the
					// previous track do not carry over.
					TrackRecorder.currentTrack = track
					TrackRecorder.recording = true
					TrackRecorder.paused = false
					TrackRecorder.distance = 0.0
					TrackRecorder.points.clear()
					TrackRecorder.pointCount.postValue(0)
					// The first fix of this track is not filtered against the previous track's last point.
					TrackRecorder.lastLatLng = null
					TrackRecorder.lastTime = 0L
					TrackRecorder.bestAccuracy = -1.0
					
					// Notify the listeners
					for (listener in TrackRecorder.listeners) {
						// Each call is guarded, so one throwing listener neither skips the
						// remaining listeners nor stops recording from starting.
						try {
							listener.onRecordingStarted()
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}
					
					// The wake lock is held before the service starts, with all recorder state
					// above already in place.
					TrackRecorder.wakeLock.acquire()
					
					fragment.requireActivity().startService(Intent(ProjectHelper.getAppContext(), TrackRecorderService::class.java))
					
				}
			}
			3 -> {
				val title = fragment.getString(R.string.min_distance_between_points)
				val hint = fragment.getString(R.string.minimum_distance_m)
				// Until TRACK_MIN_DIST has been stored the dialog shows 0.0; its result goes to
				// TrackSettingListener mode 1.
				val value = ProjectHelper.getPreferences().getDouble("TRACK_MIN_DIST", 0.0)

				val dialog = TrackSettingDialogFragment()
				val bundle = Bundle()
				bundle.putString("TITLE", title)
				bundle.putString("HINT", hint)
				bundle.putDouble("VALUE", value)
				dialog.arguments = bundle
				dialog.listener = TrackSettingListener(fragment, 1)
				dialog.show(fragment.parentFragmentManager, dialog.tag)
				
			}
			4 -> {
				val title = fragment.getString(R.string.min_time_period_between_points)
				val hint = fragment.getString(R.string.minimum_time_s)
				// The default here is 1.0 second and the result goes to mode 2.
				val value = ProjectHelper.getPreferences().getDouble("TRACK_MIN_TIME", 1.0)

				val dialog = TrackSettingDialogFragment()
				val bundle = Bundle()
				bundle.putString("TITLE", title)
				bundle.putString("HINT", hint)
				bundle.putDouble("VALUE", value)
				dialog.arguments = bundle
				dialog.listener = TrackSettingListener(fragment, 2)
				dialog.show(fragment.parentFragmentManager, dialog.tag)
			}
			else -> {
				// Reached by action 5 or any other value; accuracy defaults to Double.MAX_VALUE
				// and the result goes to mode 3.
				val title = fragment.getString(R.string.required_accuracy)
				val hint = fragment.getString(R.string.accuracy_m)
				val value = ProjectHelper.getPreferences().getDouble("TRACK_MIN_ACCURACY", Double.MAX_VALUE)

				val dialog = TrackSettingDialogFragment()
				val bundle = Bundle()
				bundle.putString("TITLE", title)
				bundle.putString("HINT", hint)
				bundle.putDouble("VALUE", value)
				dialog.arguments = bundle
				dialog.listener = TrackSettingListener(fragment, 3)
				dialog.show(fragment.parentFragmentManager, dialog.tag)
				
			}
			
		}
	}
}
