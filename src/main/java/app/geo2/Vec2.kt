/*
 * Vec2 is a 2D vector with an extra mutable z component. The arithmetic operators and scaling
 * carry z along. dot and length use only x and y. Equality is tolerance-based on x and y.
 */
package app.geo2

import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.sqrt

class Vec2 {
    val x : Double
    val y : Double
    /**
     * The two-argument constructors set z to 0.0. It is a var, so it can be changed after
     * construction, unlike x and y.
     */
    var z : Double

    constructor(x : Float, y : Float) {
        this.x = x.toDouble()
        this.y = y.toDouble()
        this.z = 0.0
    }

    constructor(x : Double, y : Double) {
        this.x = x
        this.y = y
        this.z = 0.0
    }


    constructor(x : Double, y : Double, z : Double) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun dot(other : Vec2) : Double{
        return (this.x * other.x) + (this.y * other.y)
    }

    fun length() : Double{
        return sqrt((this.x * this.x) + (this.y * this.y))
    }

    /**
     * All three components are divided by the 2D length. A zero-length vector therefore yields NaN
     * components, because 0/0 is NaN.
     */
    fun normalized() : Vec2 {
        val l = this.length()
        return Vec2(this.x / l, this.y / l, this.z / l)
    }

    operator fun plus(v2: Vec2): Vec2 {
        return Vec2(this.x + v2.x, this.y + v2.y, this.z + v2.z)
    }

    /**
     * Two vectors are equal when x and y each differ by less than 0.00001, whatever their z. For
     * example, (1.0, 2.0) equals (1.000005, 2.0). A non-Vec2 falls through to identity equality.
     */
    override operator fun equals(other : Any?) : Boolean {
        if (other is Vec2) {
            return abs(this.x - other.x) < 0.00001 && abs(this.y - other.y) < 0.00001
        }
        return super.equals(other)
    }

    operator fun minus(v2: Vec2): Vec2 {
        return Vec2(this.x - v2.x, this.y - v2.y, this.z - v2.z)
    }

    fun scaled(scale : Double) : Vec2 {
        return Vec2(this.x * scale, this.y * scale, this.z * scale)
    }

    override fun toString() : String {
        // The format always prints four decimals and may drop the leading zero. For example, 0.5
        // prints as ".5000".
        val df = DecimalFormat("#.0000")

        return "(" + df.format(x) + " , " + df.format(y) + ")"
    }

    override fun hashCode(): Int {
        // equals compares x and y within a tolerance and ignores z, so only a hash that
        // depends on none of them is guaranteed to match for equal vectors.
        return 0
    }

}
