/*
 * Names each external layer source with its stored text, and tells the vector sources apart from
 * the rest.
 */
package app.db

/**
 * Source type of an external layer, in the order the loaders pick by ordinal: Mbtiles 0, KML 1,
 * Shapefile 2, GeoPackage 3, GeoJSON 4, WMS 5, XYZ 6. external_layers.source_type holds dbValue;
 * AppUtils.findIconSize upper-cases the stored text before comparing.
 */
enum class LayerType(val dbValue: String) {
    Mbtiles("MBTILES"),
    KML("KML"),
    Shapefile("SHAPEFILE"),
    GeoPackage("GEOPACKAGE"),
    GeoJSON("GEOJSON"),
    WMS("WMS"),
    XYZ("XYZ");

    /** Vector sources whose features are drawn by the feature overlay. */
    fun isFeatureSource(): Boolean = this == Shapefile || this == GeoPackage || this == GeoJSON
}
