/*
 * Lets a sidebar ask its host activity to close it.
 */
package app.callbacks

/**
 * The host activity of the sidebars (MainActivity). SidebarFragment keeps it as its listener.
 */
interface ActivityHolder {
    fun closeSidebarFragment(freshStart: Boolean)
}
