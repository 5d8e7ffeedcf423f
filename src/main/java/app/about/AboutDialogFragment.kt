/*
 * Builds the About dialog: it inflates the about layout, checks that each expected child view
 * exists, then fills the version, build date, template and evaluation labels before wrapping the
 * layout in a Material alert dialog with one close button. Template details come from the
 * project_info table of the open project database, and are read only when a project is open.
 * Labels with nothing to show are hidden, so the dialog shows only the lines that apply.
 */
package app.about

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import app.callbacks.LoadingDialogs
import app.codec.TypedWrapper
import app.context.ProjectHelper
import app.db.ProjectDatabase
import app.io.getStringColumn
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import np.com.softwel.swmaps.R

class AboutDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: MaterialAlertDialogBuilder =
            MaterialAlertDialogBuilder(requireContext())

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_about, null, false)

        // Every view of the layout is required; the first missing one is reported
        fun missingView(id: Int): Nothing {
            val resourceName = view.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }

        // These lookups keep no result; they only fail fast when the layout lacks one of these
        // views.
        ViewBindings.findChildViewById<ImageView>(view, R.id.imageView2) ?: missingView(R.id.imageView2)
        ViewBindings.findChildViewById<ImageView>(view, R.id.imageView3) ?: missingView(R.id.imageView3)
        ViewBindings.findChildViewById<ImageView>(view, R.id.imageView4) ?: missingView(R.id.imageView4)
        val lblBuildDate = ViewBindings.findChildViewById<TextView>(view, R.id.lblBuildDate)
            ?: missingView(R.id.lblBuildDate)
        val lblExpiry = ViewBindings.findChildViewById<TextView>(view, R.id.lblExpiry)
            ?: missingView(R.id.lblExpiry)
        val lblTemplateName = ViewBindings.findChildViewById<TextView>(view, R.id.lblTemplateName)
            ?: missingView(R.id.lblTemplateName)
        val lblVersion = ViewBindings.findChildViewById<TextView>(view, R.id.lblVersion)
            ?: missingView(R.id.lblVersion)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView55) ?: missingView(R.id.textView55)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView56) ?: missingView(R.id.textView56)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView57) ?: missingView(R.id.textView57)
        ViewBindings.findChildViewById<TextView>(view, R.id.textView59) ?: missingView(R.id.textView59)

        // The root of dialog_about must be a ScrollView; any other root makes this cast throw
        // ClassCastException.
        val dialogContainer = view as ScrollView
        TypedWrapper(dialogContainer, lblBuildDate, lblExpiry, lblTemplateName, lblVersion)

        // The version text is a fixed literal passed into the version_1 format string.
        lblVersion.text = getString(
            R.string.version_1,
            "3.0.14.1"
        )

        // The build time is given as milliseconds since the epoch, fixed at this literal rather
        // than read at run time.
        val buildDate = Date(1761745208804L)
        val buildDateFormatter = DateFormat.getDateInstance().apply {
            // Formatting in UTC makes the shown day the same on every device; the device's own
            // time zone could move it a day forward or back.
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val formattedDate: String = buildDateFormatter.format(buildDate)
        lblBuildDate.text = formattedDate

        // Empty means not found; both stay empty when no project is open, the query returns null
        // or no row matches.
        var templateName = ""
        var templateAuthor = ""
        // The nullable cast lets the whole block be skipped when no project is open.
        val db = LoadingDialogs.openProject.value as ProjectDatabase?
        if (db != null) {
            val cursor1 = db.rawQuery("SELECT * FROM project_info WHERE attr='template_name'")
            if (cursor1 != null) {
                // Only the first matching row is read, so duplicate attr rows are ignored.
                if (cursor1.moveToFirst()) {
                    val name = getStringColumn(cursor1, "value")
                    templateName = name.trim()
                }
                cursor1.close()
            }

            val cursor2 = db.rawQuery("SELECT * FROM project_info WHERE attr='template_author'")
            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    val author = getStringColumn(cursor2, "value")
                    templateAuthor = author.trim()
                }
                cursor2.close()
            }

            // The author is shown only alongside a name: a name without an author uses the shorter
            // string, and an author without a name shows nothing.
            if (!templateName.isEmpty()) {
                if (!templateAuthor.isEmpty()) {
                    lblTemplateName.text =
                        getString(R.string.using_template_by_2, templateName, templateAuthor)
                } else {
                    lblTemplateName.text =
                        getString(R.string.using_template_1, templateName)
                }
            }
        }


        // This tests the label's current text, so text already set in the layout keeps the label
        // visible even when no template was found.
        if (lblTemplateName.text.isBlank()) {
            lblTemplateName.visibility = View.GONE
        } else {
            lblTemplateName.visibility = View.VISIBLE
        }
        builder.setView(dialogContainer)
        builder.setPositiveButton(R.string.close, null)

        // Blank evaluation text hides the expiry line; any other text is shown there.
        val message = ProjectHelper.getEvaluationText()
        if (!message.isBlank()) {
            lblExpiry.text = message
            lblExpiry.visibility = View.VISIBLE
        } else {
            lblExpiry.visibility = View.GONE
        }

        val dialog = builder.create()
        return dialog
    }
}
