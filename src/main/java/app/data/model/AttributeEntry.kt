package app.data.model

/** attribute name and value pair */
class AttributeEntry(val attributeName: String, val value: String)
