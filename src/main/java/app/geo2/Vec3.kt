/*
 * Vec3 is an immutable three-component vector with exact component-wise equality and a matching
 * hashCode. It converts to Vec2 by dropping z. It can add a Vec2 by offsetting only x and y.
 */
package app.geo2

import kotlin.math.pow
import kotlin.math.sqrt

class Vec3 {
    val x : Double
    val y : Double
    val z : Double

    constructor(x : Double, y : Double, z : Double) {
        this.x = x
        this.y = y
        this.z = z
    }


    fun length() :  Double{
        return sqrt(x.pow(2) + y.pow(2))
    }

    fun toVec2(): Vec2 {
        return Vec2(this.x, this.y)
    }

    operator fun plus(v2: Vec3): Vec3 {
        return Vec3(this.x + v2.x, this.y + v2.y, this.z + v2.z)
    }

    /**
     * Adding a Vec2 keeps this z and ignores the Vec2's z, unlike Vec2.plus, which sums z.
     */
    operator fun plus(v2: Vec2): Vec3 {
        return Vec3(this.x + v2.x, this.y + v2.y, this.z)
    }

    operator fun minus(v2: Vec3): Vec3 {
        return Vec3(this.x - v2.x, this.y - v2.y, this.z - v2.z)
    }

    /**
     * Equality is exact on all three components, unlike Vec2's tolerance. This keeps it consistent
     * with hashCode, which combines x, y and z.
     */
    override operator fun equals(other : Any?) : Boolean {
        if (other is Vec3) {
            return this.x == other.x && this.y == other.y && this.z == other.z
        }
        return false
    }

    override fun toString() : String{
        return  "(" + this.x.toString() + "," + this.y.toString() + "," + this.z.toString() + ")"
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + z.hashCode()
        return result
    }

    companion object {
        val ORIGIN = Vec3(0.0, 0.0, 1.0)
    }
}
