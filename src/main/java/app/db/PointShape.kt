/*
 * Lists the point symbols with their stored text, in the order that ordinal lookups need to pick
 * the right icon.
 */
package app.db

import java.util.Random

/**
 * Point symbol of a layer, in ordinal order: circle, filled circle, triangle, filled triangle,
 * square, filled square, plus, cross (the KML export picks its icon by ordinal).
 * feature_layers.point_symbol and layer_style.point_shape hold dbValue. AppUtils.findShape maps the
 * legacy names CIRCLE, SQUARE and TRIANGLE first, so no dbValue other than Circle's uses them.
 */
enum class PointShape(val dbValue: String) {
    Circle("CIRCLE"),
    CircleFill("CIRCLE_FILL"),
    TriangleStroke("TRIANGLE_STROKE"),
    TriangleFill("TRIANGLE_FILL"),
    SquareStroke("SQUARE_STROKE"),
    SquareFill("SQUARE_FILL"),
    PlusSign("PLUS"),
    CrossX("CROSS");

    companion object {
        /** Picks the shape of a new layer's random style. */
        val random = Random()
    }
}
