/*
 * A single comparator whose kind number picks what it casts both items to and which key it
 * compares. Most kinds sort in ascending order, and kind 11 sorts in descending order. Any kind
 * that is not listed sorts track points by sequence.
 */
package app.map

import app.data.model.FeatureLayer
import app.data.model.TrackPoint
import app.instrument.GnssModelListItem
import app.gnss3.GnssSatellite
import app.map4.MapEntityInfoPointer
import app.feature.DrawableOverlay
import app.layers3.LayerRef
import app.project.db.MapTileProvider
import java.util.Locale

class ItemComparator(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            // Orders strings by length only, so strings of equal length compare as equal.
            0 -> compareValues((a as String).length, (b as String).length)
            // The key is constellation index times 1000 plus PRN. For example, 1 and 30 give 1030,
            // which sorts before 2 and 5, giving 2005. This holds while PRN stays below 1000.
            1 -> compareValues((a as GnssSatellite).let { it.getConstellationIndex() * 1000 + it.prn }, (b as GnssSatellite).let { it.getConstellationIndex() * 1000 + it.prn })
            2 -> compareValues((a as MapEntityInfoPointer).distance, (b as MapEntityInfoPointer).distance)
            3 -> compareValues((a as DrawableOverlay).zIndex, (b as DrawableOverlay).zIndex)
            4 -> compareValues((a as DrawableOverlay).zIndex, (b as DrawableOverlay).zIndex)
            5 -> compareValues((a as DrawableOverlay).zIndex, (b as DrawableOverlay).zIndex)
            6 -> compareValues((a as GnssModelListItem).index, (b as GnssModelListItem).index)
            // Lowercasing with Locale.ROOT gives the same case-insensitive order on every device
            // locale.
            7 -> compareValues((a as String).lowercase(Locale.ROOT), (b as String).lowercase(Locale.ROOT))
            8 -> compareValues((a as String).uppercase(Locale.ROOT), (b as String).uppercase(Locale.ROOT))
            9, 10, 14, 15 -> compareValues((a as TrackPoint).seq, (b as TrackPoint).seq)
            // The arguments are swapped, so higher zIndex layers come first.
            11 -> compareValues((b as LayerRef).zIndex, (a as LayerRef).zIndex)
            12 -> compareValues((a as MapTileProvider).zIndex, (b as MapTileProvider).zIndex)
            13 -> compareValues((a as FeatureLayer).name.uppercase(Locale.ROOT), (b as FeatureLayer).name.uppercase(Locale.ROOT))
            16 -> compareValues((a as String).length, (b as String).length)
            else -> compareValues((a as TrackPoint).seq, (b as TrackPoint).seq)
        }
    }
}
