/*
 * Codes 0 to 5 equal ordinals 0 to 5, but the PPP constants have ordinals 6 to 8 against codes 10
 * to 12, so ordinal lookups hold only for the GGA range.
 */
package app.gnss3

/**
 * Position fix quality. code is the GGA fix quality (points.fix_quality stores it), so the first six
 * ordinals equal their codes (GeoUtils.accuracyForFix picks by ordinal). The PPP types are set from
 * the correction station id and take codes above the GGA range. AppUtils.fromCode maps unknown
 * codes to Invalid.
 * requirementScore is the rank Prefs.getMinFixQuality uses: 1 RTK fix, 2 PPP, 3 RTK float,
 * 4 DGPS, 5 single; a lower score is a better fix. color is an ARGB colour for markers and icons.
 */
enum class FixType(val code: Int, val requirementScore: Int, val label: String, val color: Int) {
    Invalid(0, 6, "Invalid", 0xFF9E9E9E.toInt()),
    Single(1, 5, "Single", 0xFFF44336.toInt()),
    DGPS(2, 4, "DGPS", 0xFF2196F3.toInt()),
    /**
     * PPS shares Single's score of 5 and its colour. Invalid's score of 6 ranks below every fix.
     */
    PPS(3, 5, "PPS", 0xFFF44336.toInt()),
    RtkFix(4, 1, "RTK Fix", 0xFF4CAF50.toInt()),
    RtkFloat(5, 3, "RTK Float", 0xFFFF9800.toInt()),
    PPP_GAL(10, 2, "PPP Galileo", 0xFF9C27B0.toInt()),
    PPP_QZSS(11, 2, "PPP QZSS", 0xFF9C27B0.toInt()),
    PPP_BDS(12, 2, "PPP BeiDou", 0xFF9C27B0.toInt()),
}
