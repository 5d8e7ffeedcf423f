/*
 * Runs one of two confirmed actions chosen by an integer kind. target and argument are unpacked
 * with casts, which throw if they do not match the kind.
 */
package app.actions

import androidx.appcompat.app.AlertDialog
import app.callbacks.LoadingDialogs
import app.callbacks.StorageDirs
import app.sidebar.ProjectSidebarFragment
import java.io.File

/**
 * A confirmed action, picked by kind; target and argument are cast to that kind's types.
 * 0: delete the project named by target, then reload the project sidebar (argument).
 * 10: the open-project sheet (target) has closed; once a project is open the startup dialog
 * (argument) closes too.
 */
class ActionCallback(private val kind: Int, private val target: Any?, private val argument: Any?) : () -> Unit {

    /** Asked from the project sidebar's delete button. */
    constructor(name: String, fragment: ProjectSidebarFragment) : this(0, name, fragment)

    override fun invoke() {
        when (kind) {
            0 -> {
                val name = target as String
                val fragment = argument as ProjectSidebarFragment
                // The sidebar hides delete on the open project. A project is either its folder
                // Projects/<name>/ or an external Projects/<name>.swm2 file.
                File(StorageDirs.projectsDir, name).deleteRecursively()
                // File.delete returns false without throwing when no such file exists, so running
                // both deletes covers either layout of a project.
                File(StorageDirs.projectsDir, "$name.swm2").delete()
                // reloadProjects runs whatever the deletes returned, so the sidebar shows what is
                // left on disk.
                fragment.reloadProjects()
            }

            else -> {
                // Every kind other than 0 lands here, not just 10.
                val dialog = argument as AlertDialog
                // Create leaves no project open, so the dialog stays for another choice.
                if (LoadingDialogs.openProject.value != null) dialog.dismiss()
            }
        }
    }
}
