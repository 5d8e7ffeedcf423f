/*
 * Ordinal order doubles as the spinner position, so reordering the constants changes which type
 * each position means.
 */
package app.db

/**
 * Data type of a project attribute, in spinner order: Text 0, Numeric 1, Options 2.
 * project_attributes.data_type holds dbValue; readers upper-case the stored text before comparing.
 */
enum class AttributeDataType(val dbValue: String) {
    Text("TEXT"),
    Numeric("NUMERIC"),
    Options("OPTIONS"),
}
