/*
 * Each constant's label differs from its name; for example, PointFeature is stored as "Point
 * Feature".
 */
package app.map4

/**
 * What a map hit or search result points at (MapEntityInfoPointer.entityType); [label] is the
 * form stored in a search suggestion.
 */
enum class EntityType(val label: String) {
    PointFeature("Point Feature"),
    Vertex("Vertex"),
    Photo("Photo"),
    ExternalFeature("External Feature"),
    Track("Track"),
}
