/*
 * Each background map choice pairs an enum constant with the text code stored and listed for it.
 */
package app.map4

/**
 * Background map. The sidebar spinner lists code, and the BgMapType preference stores it;
 * AppUtils.fromValue reads it back.
 */
enum class MapType(val code: String) {
    NONE("None"),
    OSM("OpenStreetMap"),
    GOOGLE_MAP("Google Map"),
    GOOGLE_TERRAIN("Google Terrain"),
    GOOGLE_SATELLITE("Google Satellite"),
    GOOGLE_HYBRID("Google Hybrid"),
}
