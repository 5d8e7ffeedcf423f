/*
 * GeoBounds is a mutable axis-aligned rectangle in projected x/y coordinates. Every constructor
 * produces min and max corners, and extendPoint and extend grow them in place. The containment,
 * intersection and overlap tests compare edges directly. toLatLngBounds converts the corners to a
 * map LatLngBounds through GeoUtils.mercatorToLatLng. Bounds built from no points stay invalid,
 * with min greater than max, until a point is added.
 */
package app.geo2

import app.geo.GeoUtils
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.max
import kotlin.math.min

class GeoBounds {
    var minX : Double
    var minY : Double
    var maxX : Double
    var maxY : Double

    constructor(minX : Double, minY : Double, maxX : Double, maxY : Double ) {
        this.minX = minX
        this.maxX = maxX

        this.minY = minY
        this.maxY = maxY
    }

    /**
     * The two points can be in any order, because each axis is sorted separately. For example,
     * p1=(5,1) and p2=(2,4) give x from 2 to 5 and y from 1 to 4.
     */
    constructor(p1 : Vec2, p2 : Vec2) {
        this.minX = Double.MAX_VALUE
        this.minY = Double.MAX_VALUE
        this.maxX = -Double.MAX_VALUE
        this.maxY = -Double.MAX_VALUE

        if (p1.x > p2.x) {
            this.minX = p2.x
            this.maxX = p1.x
        } else {
            this.minX = p1.x
            this.maxX = p2.x
        }

        if (p1.y > p2.y) {
            this.minY = p2.y
            this.maxY = p1.y
        } else {
            this.minY = p1.y
            this.maxY = p2.y
        }
    }

    constructor(pt : Vec2) {
        this.minX = pt.x
        this.minY = pt.y

        this.maxX = pt.x
        this.maxY = pt.y
    }

    /**
     * These extreme sentinels make the first extendPoint set both min and max to that point. With
     * zero points the bounds stay invalid, so isValid returns false.
     */
    constructor(vararg pts : Vec2) {
        this.minX = Double.MAX_VALUE
        this.minY = Double.MAX_VALUE
        this.maxX = -Double.MAX_VALUE
        this.maxY = -Double.MAX_VALUE

        for (pt in pts) {
            this.extendPoint(pt)
        }
    }

    constructor(points : ArrayList<Vec2>) {
        this.minX = Double.MAX_VALUE
        this.minY = Double.MAX_VALUE
        this.maxX = -Double.MAX_VALUE
        this.maxY = -Double.MAX_VALUE

        for (pt in points) {
            this.extendPoint(pt)
        }
    }

    /**
     * This builds a square of side 2*radius around center. A negative radius gives min greater
     * than max.
     */
    constructor(center : Vec2, radius : Double) {
        this.minX = center.x - radius
        this.minY = center.y - radius

        this.maxX = center.x + radius
        this.maxY = center.y + radius
    }

    /**
     * Invalid bounds return null. Otherwise all four corners are projected and included in the
     * builder. Any exception thrown while converting or building is swallowed, and the method then
     * also returns null.
     */
    fun toLatLngBounds() : LatLngBounds? {
        if (this.isValid()) {
            try {
                val b = LatLngBounds.builder()
                b.include(GeoUtils.mercatorToLatLng(Vec2(this.minX, this.maxY)))
                b.include(GeoUtils.mercatorToLatLng(Vec2(this.maxX, this.maxY)))
                b.include(GeoUtils.mercatorToLatLng(Vec2(this.minX, this.minY)))
                b.include(GeoUtils.mercatorToLatLng(Vec2(this.maxX, this.minY)))
                return b.build()
            } catch (e: Exception) {

            }
        }
        return null
    }

    /**
     * This grows the bounds in place by 20% in each axis, split evenly on both sides. For example,
     * a width of 100 gives w = 100*0.2/2 = 10, so the new width is 120.
     */
    fun inflate() {
        val scaleFactor = 1.2
        val w = this.width() * (scaleFactor - 1.0) / 2.0
        val h = (this.maxY - this.minY) * (scaleFactor - 1.0) / 2.0

        this.minX -= w
        this.maxX += w

        this.minY -= h
        this.maxY += h
    }


    /**
     * This works like inflate but returns a new GeoBounds and leaves this one unchanged. A factor
     * below 1 shrinks it, and a factor of 0 collapses it to the center point.
     */
    fun expand(scaleFactor : Double) : GeoBounds {

        val w = this.width() * (scaleFactor - 1.0) / 2.0
        val h = (this.maxY - this.minY) * (scaleFactor - 1.0) / 2.0

        return GeoBounds(minX - w, minY - h, maxX + w, maxY + h)
    }

    fun width() : Double {
        return (this.maxX - this.minX)
    }

    //full containment
    fun containsBounds(b : GeoBounds) : Boolean {
        // The test is strict on every edge, so a bounds that touches an edge, or one equal to
        // this, is not contained.
        if (b.minX > this.minX && b.maxX < this.maxX) {
            if (b.minY > this.minY && b.maxY < this.maxY)
                return true
        }
        return false
    }

    fun containsPoint(pt : Vec2) : Boolean {
        // Points on minX, minY and maxY count as inside. A point exactly on maxX does not.
        if (pt.x >= this.minX && pt.x < this.maxX) {
            if (pt.y >= this.minY && pt.y <= this.maxY) {
                return true
            }
        }

        return false
    }

    /**
     * The bounds intersect unless one lies entirely beyond the other on some axis. The comparisons
     * are strict, so rectangles that only touch at an edge count as intersecting.
     */
    fun intersects(b : GeoBounds) : Boolean {
        if (this.minX > b.maxX) {
            return false
        }

        if (b.minX > this.maxX) {
            return false
        }

        if (this.minY > b.maxY) {
            return false
        }

        if (b.minY > this.maxY) {
            return false
        }

        return true
    }


    fun isValid() : Boolean {
        return this.minX <= this.maxX && this.minY <= this.maxY
    }

    /**
     * This returns true when the bounds intersect or when either one fully contains the other.
     */
    fun overlaps(b : GeoBounds) : Boolean {
        if (this.intersects(b)) {
            return true
        }

        return this.containsBounds(b) || b.containsBounds(this)
    }

    fun center() : Vec2{
        return Vec2((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2)
    }

    /**
     * An invalid b, such as one built from no points, is ignored so its sentinel values do not
     * spread into this bounds.
     */
    fun extend(b : GeoBounds) {
        if (!b.isValid()) {
            return
        }
        this.minX = min(b.minX, this.minX)
        this.minY = min(b.minY, this.minY)

        this.maxX = max(b.maxX, this.maxX)
        this.maxY = max(b.maxY, this.maxY)
    }

    /**
     * Unlike extend, this always applies, so it also turns empty sentinel bounds into a valid
     * single-point bounds.
     */
    fun extendPoint(pt : Vec2) {
        this.minX = min(pt.x, this.minX)
        this.minY = min(pt.y, this.minY)

        this.maxX = max(pt.x, this.maxX)
        this.maxY = max(pt.y, this.maxY)
    }

    override fun toString() : String {
        val b = this;
        return "BOUNDS: " + b.minX + "," + b.minY + "," + b.maxX + "," + b.maxY
    }
}
