/*
 * Handles project sidebar callbacks by kind: kind 0 reloads the fragment's project list, and any
 * other kind treats the argument as a project name and asks for confirmation before deleting that
 * project.
 */
package app.sidebar

import app.actions.ActionCallback
import app.db.ProjectDatabase
import app.dialogs.ConfirmDialogFragment
import np.com.softwel.swmaps.R

class ProjectSidebarAction(val fragment : ProjectSidebarFragment, val kind:Int) :(Any?)->Unit {
    override fun invoke(p1: Any?) {
        when(kind){
            0 -> {
                val db = p1 as ProjectDatabase?
                fragment.reloadProjects()
            }
            else -> {
                // Throws if the argument is null or not a String; Yes runs ActionCallback with the
                // name, and No does nothing.
                val name = p1 as String

                val d = ConfirmDialogFragment()
                ConfirmDialogFragment.newInstance(
                    d, fragment.getString(R.string.delete_project),
                    fragment.getString(R.string.delete_project_message, name),
                    fragment.getString(R.string.yes),fragment.getString(R.string.no)
                    , true)
                d.onPositive = ActionCallback(name,fragment)
                d.onNegative = { }

                d.show(fragment.requireActivity().supportFragmentManager, "")

            }
        }
    }
}
