/*
 * Applies an attribute editor's result to a ProjectAttributesFragment. Action 0 appends the
 * received FieldDefinition, and any other action removes attributes by name. Both paths rebuild
 * the rows and mark unsaved changes.
 */
package ui.projectattributes

import app.data.model.FieldDefinition

class AttributeCallback(val f: ProjectAttributesFragment, val action: Int) : ((Any?) -> Unit) {
    override fun invoke(p1: Any?) {
        when (action) {
            0 -> {
                val attribute = p1 as FieldDefinition
                f.attributes.add(attribute)
                f.reloadAttributes()
                // Set unsaved changes to true
                f.hasUnsavedChanges = true
            }
            else -> {
                val name = p1 as String
                // Matching ignores case, so removing "Depth" also drops "depth".
                f.attributes.removeAll {
                    it.name.equals(name, ignoreCase = true)
                }
                f.reloadAttributes()
                // Set unsaved changes to true
                f.hasUnsavedChanges = true
            }
        }
    }
}
