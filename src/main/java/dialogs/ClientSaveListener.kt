/*
 * Has one method, and implementers reload their caster list whenever setupList is called.
 */
package dialogs

/**
 * The screen listing the saved NTRIP casters; NtripConnectionDialog tells it to reload its list
 * after a caster was saved.
 */
interface ClientSaveListener {
    fun setupList()
}
