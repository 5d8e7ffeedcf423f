/*
 * Builds four shared MultiRoleHandler instances once, when the companion is initialised. Each one
 * picks its first argument from LocationFix.enabled, so changing that flag later does not alter
 * them.
 */
package app.serial2

import app.common.LocationFix
import app.gnss.SwitchFunction
import app.map.MultiRoleHandler

abstract class Factories {
    companion object {
        val fillFactory = when {
            // Fill and stroke use role 1 or 3 with a_2. Icon and label below use role 2 or 4 with
            // SwitchFunction.
            LocationFix.enabled -> MultiRoleHandler(1, kotlin.time.a_2(14))
            else -> MultiRoleHandler(3, kotlin.time.a_2(14))
        }
        val strokeFactory = when {
            LocationFix.enabled -> MultiRoleHandler(1, kotlin.time.a_2(15))
            else -> MultiRoleHandler(3, kotlin.time.a_2(15))
        }
        val iconFactory = when {
            LocationFix.enabled -> MultiRoleHandler(2, SwitchFunction(12))
            else -> MultiRoleHandler(4, SwitchFunction(12))
        }
        val labelFactory = when {
            LocationFix.enabled -> MultiRoleHandler(2, SwitchFunction(13))
            else -> MultiRoleHandler(4, SwitchFunction(13))
        }
    }
}
