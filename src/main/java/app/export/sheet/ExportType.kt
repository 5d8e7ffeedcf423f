/*
 * Lists the export formats with their stored name and title; reordering shifts the ordinals the
 * worker dispatches on.
 */
package app.export.sheet

/**
 * Export format. ExportWorker picks the exporter by ordinal (0 project, 1 KML, 2 Shapefile,
 * 4 GeoPackage, the rest through ReportExporter), so this order is not the export dialog's list
 * order. formatName travels in the sheet arguments and the work data; AppUtils.findFormat reads it
 * back ignoring case. label is shown in the sheet title.
 */
enum class ExportType(val formatName: String, val label: String) {
    SWMZ("swmz", "SW Maps Project"),
    KML("kml", "KML"),
    Shapefile("shapefile", "Shapefile"),
    /**
     * GeoJson has ordinal 3, so it is exported through ReportExporter rather than a dedicated
     * exporter.
     */
    GeoJson("geojson", "GeoJSON"),
    GeoPackage("geopackage", "GeoPackage"),
    Spreadsheet("spreadsheet", "Spreadsheet"),
    CSV("csv", "CSV"),
    GPX("gpx", "GPX"),
}
