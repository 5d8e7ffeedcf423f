/*
 * A callable that reloads the given CrsListFragment's adapter whenever it is invoked.
 */
package app.settings

class AdapterRefresher(
    private val fragment: CrsListFragment,
    private val type: Int
) : () -> Unit {
    /**
     * The fragment's `adapter` is lateinit, so calling this before onViewCreated throws.
     */
    override fun invoke() {
        if (type == 0)
            fragment.adapter.reload()
        else
            fragment.adapter.reload()
    }
}
