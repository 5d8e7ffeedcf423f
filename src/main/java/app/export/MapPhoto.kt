/*
 * Pairs a photo with the first point recorded for it.
 */
package app.export

import app.data.model.Photo
import app.data.model.TrackPoint

data class MapPhoto (
    val photo: Photo,
    val point: TrackPoint
)
