/*
 * Shows and edits the attribute values of one feature in one layer. onViewCreated reads the
 * layerId and featureId arguments, and loadAttributes then builds one FormField per layer field
 * and fills in stored values. renderAttributes turns each FormField into a row with the widget its
 * type needs, and attaches listeners that write edits back into that FormField. captureMedia saves
 * the feature, then starts a camera app with a new file in the project's media folder. saveFeature
 * writes every field's value for a feature in one database transaction. Each project access falls
 * back to reopening the last project.
 */
package app.quadevan

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import app.callbacks.LoadingDialogs
import app.context.ProjectHelper
import app.data.model.AttributeValue
import app.db.AttributeItemBinding
import app.db.AttributeType
import form.FormField
import app.geo.GeoUtils
import app.welvilix.SpinnerSelectionListener
import app.map.MultiActionClickListener
import app.map.MultiRoleHandler
import app.map4.MapViewModel
import app.ui.list.CheckableItemAdapter
import app.util.DisplayScale
import ui.projectattributes.AttributeTextWatcher
import np.com.softwel.swmaps.MainActivity
import np.com.softwel.swmaps.R
import np.com.softwel.swmaps.libs.ui.NonScrollListView

class AttributeListFragment : Fragment() {


    /**
     * Its store is the root layout. It stays null until onCreateView, and renderAttributes returns
     * early while it is null.
     */
    private var binding: MultiRoleHandler? = null

    /**
     * An empty string means no layer; loadAttributes then loads nothing and renderAttributes adds
     * no rows.
     */
    var layerId: String = ""

    private val viewModel: MapViewModel by activityViewModels()


    /**
     * Listeners and AttributeActionListener change these entries in place, and saveFeature writes
     * all of them, so this list is the single source of the values shown.
     */
    val attributes = ArrayList<FormField>()

    /**
     * Photo and video previews use the full-width params, while icons use the wrap params. Each
     * instance is shared by every row that uses it.
     */
    private val fullWidthParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )
    private val wrapParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * When null or blank, no stored values are loaded. captureMedia checks each item's sourceId,
     * not this field.
     */
    var featureId : String? = null
    /**
     * Becomes true only after saveFeature has marked its transaction successful.
     */
    var saved: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_attribute_list, container, false)
            ?: throw NullPointerException("rootView")
        val layout = view as LinearLayout
        // renderAttributes casts store back to LinearLayout, so the root of
        // fragment_attribute_list has to be a LinearLayout; the cast above already requires this.
        binding = MultiRoleHandler(12, layout, layout)
        return layout

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // requireArguments throws when the fragment has no arguments. The catch below only
            // logs the error, so the view then stays empty.
            layerId = requireArguments().getString("layerId", "") ?: ""
            featureId = requireArguments().getString("featureId", null)
            // The list is cleared before loading, so a recreated view does not add every field a
            // second time.
            attributes.clear()
            loadAttributes()
            renderAttributes()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loadAttributes() {

        if (layerId != "") {
            // If no project is open, the last one is opened and then required to be set; the !!
            // throws if opening it failed.
            val project = LoadingDialogs.openProject.value ?: run {
                GeoUtils.openLastProject()
                LoadingDialogs.openProject.value!!
            }
            // One FormField is made per layer field, carrying the feature id as its source, so
            // media actions can later save against that feature.
            for (a in ProjectHelper.getAttributeFields(project, layerId)) {
                attributes.add(
                    FormField(
                        featureId, a.uuid, a.fieldName, a.dataType, a.getChoices()
                    )
                )
            }
            val fid = featureId
            // Stored values are matched to fields by fieldId, and values whose field is not in
            // this layer are dropped. A stored value that is null makes the !! below throw, and
            // onViewCreated's catch then logs it.
            if (fid != null && !fid!!.isBlank()) {
                for (attr in GeoUtils.loadAttributesForFeature(project, fid)) {
                    val item = attributes.firstOrNull { it.fieldId == attr.fieldId }
                    item?.apply { this.currentValue = attr.value!! }
                }
            }
        }
    }

    fun renderAttributes() {

        // All rows are removed first, so this method can be called again after a change (as the
        // delete action does) without duplicating rows.
        val currentBinding = binding ?: return
        (currentBinding.store as LinearLayout).removeAllViews()
        for (item in attributes) {
            if (layerId != "") {
                val inflatedView = AttributeItemBinding.inflate(layoutInflater)
                val textView = inflatedView.attributeLabel
                val spinner = inflatedView.attributeValues
                val editText = inflatedView.attributeFieldValue
                val imageView = inflatedView.attributeFieldIcon
                val textLabel = inflatedView.attributeFieldLabel
                val name = item.name
                val choices = item.choices
                val type = item.dataType
                textLabel.text = name
                val uom = ""
                if (uom.isNullOrBlank()) {
                    textView.visibility = TextView.GONE
                } else {
                    textView.text = ""
                    textView.visibility = TextView.VISIBLE
                }
                // Every input widget starts hidden, and the when below shows only the one that
                // suits the field type.
                imageView.visibility = AppCompatImageButton.GONE
                spinner.visibility = Spinner.GONE
                editText.visibility = EditText.GONE
                val checklist = inflatedView.checklist
                checklist.visibility = View.GONE
                when (type) {
                    AttributeType.Text -> {
                        editText.visibility = EditText.VISIBLE
                        editText.inputType = InputType.TYPE_CLASS_TEXT
                        editText.setSingleLine(false)
                    }

                    AttributeType.Numeric -> {
                        editText.visibility = EditText.VISIBLE
                        editText.inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        editText.setSingleLine(true)
                    }

                    AttributeType.Options -> {
                        spinner.adapter = ArrayAdapter(
                            requireContext(),
                            android.R.layout.simple_spinner_dropdown_item,
                            choices
                        )
                        spinner.visibility = Spinner.VISIBLE
                    }

                    AttributeType.Checklist -> {
                        checklist.adapter =
                            CheckableItemAdapter(requireContext(), choices, ArrayList())
                        checklist.visibility = View.VISIBLE
                    }

                    AttributeType.Photo -> {
                        imageView.visibility = AppCompatImageButton.VISIBLE
                        imageView.setImageResource(R.drawable.baseline_add_a_photo_48)
                        imageView.layoutParams = wrapParams
                    }

                    AttributeType.Audio -> {
                        imageView.visibility = AppCompatImageButton.VISIBLE
                        imageView.setImageResource(R.drawable.baseline_mic_48)
                        imageView.layoutParams = wrapParams
                    }

                    AttributeType.Video -> {
                        imageView.visibility = AppCompatImageButton.VISIBLE
                        imageView.setImageResource(R.drawable.baseline_video_call_48)
                        imageView.layoutParams = wrapParams
                    }
                }
                // The second pass fills in values once the adapters above exist.
                if (layerId != "") {
                    when (type) {
                        AttributeType.Text, AttributeType.Numeric -> {
                            editText.setText(
                                item.currentValue
                            )
                        }

                        AttributeType.Options -> {
                            // For choices [A, B, C] and the value "B", the index is 1. An empty or
                            // unknown value gives -1, which becomes 0, so the first choice is
                            // selected.
                            var index = choices.indexOf(item.currentValue)
                            if (index < 0) {
                                index = 0
                            }
                            spinner.setSelection(index)
                        }

                        AttributeType.Checklist -> {
                            val adapter = (checklist.adapter as CheckableItemAdapter)
                            // Checklist values are stored joined by "||": "a||b" gives [a, b], and
                            // an empty value gives a single empty string.
                            val checkedItems = ArrayList<String>(
                                item.currentValue.split("||")
                            )
                            adapter.checkedItems.clear()
                            adapter.checkedItems.addAll(checkedItems)
                            adapter.notifyDataSetChanged()
                        }

                        AttributeType.Photo -> {
                            if (item.hasFile()) {
                                val imageFile = item.file
                                // Uses the thumbnail embedded in the file's EXIF data when there
                                // is one. It returns null if the file is missing, has no embedded
                                // thumbnail, or cannot be read.
                                fun thumbnail() : Bitmap? {
                                    var bmp: Bitmap? = null
                                    try {
                                        if (imageFile.exists()) {
                                            val exif = androidx.exifinterface.media.ExifInterface(
                                                imageFile.absolutePath
                                            )
                                            val data = exif.thumbnail
                                            if (data != null) {
                                                bmp =
                                                    BitmapFactory.decodeByteArray(
                                                        data,
                                                        0,
                                                        data.size
                                                    )
                                            }
                                        }
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                    return bmp }
                                val thumbnail: Bitmap? = thumbnail()
                                if (thumbnail != null) {
                                    imageView.setImageBitmap(thumbnail)
                                } else {
                                    // With no embedded thumbnail, the full image file is loaded by
                                    // its URI instead.
                                    imageView.setImageURI(Uri.fromFile(item.file))
                                }
                                imageView.layoutParams = fullWidthParams
                            } else {
                                imageView.setImageResource(R.drawable.baseline_add_a_photo_48)
                                imageView.layoutParams = wrapParams
                            }
                        }

                        AttributeType.Video -> if (item.hasFile()) {
                            val videoFile = item.file
                            // Getting Thumbnail Bitmap of a video file
                            val sz =
                                Size(
                                    (DisplayScale.scale() * 64.0f).toInt(),
                                    (DisplayScale.scale() * 64.0f).toInt()
                                )
                            var bmp: Bitmap? = null
                            // From API 29 the File-and-Size overload is used, and it can throw
                            // IOException, which gives null here. Older versions use the
                            // path-based overload.
                            bmp = if (SDK_INT >= 29) {
                                try {
                                    ThumbnailUtils.createVideoThumbnail(videoFile, sz, null)
                                } catch (e: java.io.IOException) {
                                    e.printStackTrace()
                                    null
                                }
                            } else {
                                ThumbnailUtils.createVideoThumbnail(videoFile.absolutePath, 1)
                            }

                            // If no frame could be made, a play icon at wrap size is shown instead
                            // of a preview.
                            if (bmp != null) {
                                imageView.setImageBitmap(bmp)
                                imageView.layoutParams = fullWidthParams
                            } else {
                                imageView.setImageResource(R.drawable.baseline_play_arrow_48)
                                imageView.layoutParams = wrapParams
                            }
                        } else {
                            imageView.setImageResource(R.drawable.baseline_video_call_48)
                            imageView.layoutParams = wrapParams
                        }

                        AttributeType.Audio -> if (item.hasFile()) {
                            imageView.setImageResource(R.drawable.baseline_play_arrow_48)
                        } else {
                            imageView.setImageResource(R.drawable.baseline_mic_48)
                        }
                    }
                }
                // Listeners are attached only after the values are set, so the setText above does
                // not go through the text watcher.
                if (layerId != "") {
                    when (type) {
                        AttributeType.Text, AttributeType.Numeric -> {
                            editText.addTextChangedListener(AttributeTextWatcher(2, item, this))
                        }

                        AttributeType.Options -> {
                            spinner.onItemSelectedListener = SpinnerSelectionListener(item, this, 5)
                        }

                        AttributeType.Checklist -> {
                            (checklist.adapter as CheckableItemAdapter).onChanged = {
                                item.currentValue = (checklist.adapter as CheckableItemAdapter).value
                            }

                        }

                        AttributeType.Photo, AttributeType.Audio, AttributeType.Video -> {
                            if (type.isMedia()) {
                                imageView.setOnClickListener(
                                    MultiActionClickListener(
                                        13,
                                        item,
                                        this@AttributeListFragment
                                    )
                                )
                            }
                        }
                    }
                }
                // The row is added only if the binding still exists; otherwise it is dropped.
                val store = binding?.store as LinearLayout?
                store?.addView(inflatedView.root)
            }
        }
    }

    /**
     * Without a sourceId, the user sees a type-specific message and nothing is saved or captured.
     * With one, the feature is saved first. After that, only photo and video fields go on to
     * launch a camera app; audio fields stop after the save.
     */
    fun captureMedia(item: FormField) {
        val featureId = item.sourceId
        val cameraFeature = item.dataType
        if (featureId.isNullOrBlank()) {
            when (cameraFeature) {
                AttributeType.Photo -> {
                    Toast.makeText(activity, R.string.photo_save_no_point, Toast.LENGTH_SHORT).show()
                }

                AttributeType.Video -> {
                    Toast.makeText(activity, R.string.video_save_no_point, Toast.LENGTH_SHORT)
                        .show()
                }

                AttributeType.Audio -> {
                    Toast.makeText(activity, R.string.audio_save_no_point, Toast.LENGTH_SHORT)
                        .show()
                }

                else -> {}
            }
        } else {
            this.saveFeature(featureId)
            if (cameraFeature == AttributeType.Photo || cameraFeature == AttributeType.Video) {
                val activity = requireActivity() as MainActivity
                val viewModel = viewModel
                // The activity-scoped view model's payload keeps the target field and, set in the
                // loop below, the output file while the camera app is open.
                val payload: MultiRoleHandler = viewModel.payload
                payload.target = item
                val intentAction: String
                val mediaFileExt: String
                if (cameraFeature == AttributeType.Photo) {
                    intentAction = MediaStore.ACTION_IMAGE_CAPTURE
                    mediaFileExt = "jpg"
                } else if (cameraFeature == AttributeType.Video) {
                    intentAction = MediaStore.ACTION_VIDEO_CAPTURE
                    mediaFileExt = "mp4"
                } else {
                    return
                }
                val takeMediaIntent = Intent(intentAction)
                // Ensure that there's a camera activity to handle the intent
                if (takeMediaIntent.resolveActivity(activity.packageManager) == null) {
                    Toast.makeText(activity, R.string.no_camera_app_found, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Create the File where the photo should go
                    var projectFile: File
                    // Builds names from the project name, an underscore, a yyyyMMdd_HHmmssSSS
                    // timestamp and the extension. It repeats until the file does not exist, so a
                    // name clash within the same millisecond gets a fresh timestamp on the next
                    // pass.
                    do {
                        val project = LoadingDialogs.openProject.value ?: run {
                            GeoUtils.openLastProject()
                            LoadingDialogs.openProject.value!!
                        }
                        val fileName =
                            project.projectName + "_" + SimpleDateFormat(
                                "yyyyMMdd_HHmmssSSS",
                                Locale.US
                            ).format(System.currentTimeMillis()) + "." + mediaFileExt
                        projectFile =
                            File(
                                (LoadingDialogs.openProject.value ?: run {
                                    GeoUtils.openLastProject()
                                    LoadingDialogs.openProject.value!!
                                }).getMediaDir(),
                                fileName
                            )
                        payload.store = projectFile
                    } while (projectFile.exists()) //ensure photo is new
                    val packageName = activity.applicationContext.packageName
                    val fileProvider = "$packageName.provider"
                    val photoURI: Uri =
                        FileProvider.getUriForFile(activity, fileProvider, payload.store as File)
                    // On API 21 and below the URI is also put in the clip data, so the read and
                    // write grant flags reach the camera app.
                    if (SDK_INT <= 21) {
                        takeMediaIntent.setClipData(ClipData.newRawUri("", photoURI))
                    }
                    takeMediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    takeMediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    takeMediaIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    takeMediaIntent.putExtra(
                        "projectName",
                        (LoadingDialogs.openProject.value ?: run {
                            GeoUtils.openLastProject()
                            LoadingDialogs.openProject.value!!
                        }).projectName
                    )
                    // Photos are launched through exportLauncher and videos through
                    // activityLauncher.
                    if (cameraFeature == AttributeType.Photo)
                    {
                        activity.exportLauncher.launch(takeMediaIntent)
                    } else {
                        activity.activityLauncher.launch(takeMediaIntent)
                    }

                }
            }
        }
    }

    /**
     * Writes an AttributeValue for every field under featureId inside one transaction. If any save
     * throws, it logs the error and returns false without marking the transaction successful. The
     * finally block ends the transaction on both paths, and true is returned only after a
     * successful commit.
     */
    fun saveFeature(featureId: String): Boolean {
        (LoadingDialogs.openProject.value ?: run {
            GeoUtils.openLastProject()
            LoadingDialogs.openProject.value!!
        }).beginTransaction()
        try {
            for (f in attributes) {
                val att =
                    AttributeValue(
                        featureId,
                        f.fieldId,
                        f.dataType,
                        f.currentValue
                    )
                att.save(LoadingDialogs.openProject.value ?: run {
                    GeoUtils.openLastProject()
                    LoadingDialogs.openProject.value!!
                })
            }
            (LoadingDialogs.openProject.value ?: run {
                GeoUtils.openLastProject()
                LoadingDialogs.openProject.value!!
            }).setTransactionSuccessful()
            // saved is set only after the transaction is marked successful, so it stays false when
            // any field fails to save.
            saved = true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            (LoadingDialogs.openProject.value ?: run {
                GeoUtils.openLastProject()
                LoadingDialogs.openProject.value!!
            }).endTransaction()
        }
        return true
    }

}
