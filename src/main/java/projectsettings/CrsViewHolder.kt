/*
 * Pairs a CRS row's binding with its root view.
 */
package projectsettings

import layouts.RowItemCrsBinding

/** Kept in a CRS row's tag so a recycled row finds its views again. */
class CrsViewHolder(val binding: RowItemCrsBinding) {
    val root = binding.root
}
