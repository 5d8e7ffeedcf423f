/*
 * Function that passes a String key to one of two CRSCache lookups for a fixed CRS name, with the
 * lookup chosen by $type when the object is built.
 */
package app.crs2;

import java.util.function.Function;

import org.locationtech.proj4j.util.CRSCache;

public final class CrsCacheFunction implements Function {
    public final int $type;
    public final String $crsName;

    public CrsCacheFunction(String string, int n) {
        this.$type = n;
        this.$crsName = string;
    }

    @Override
    public final Object apply(Object object) {
        // Type 0 calls e and any other value calls d; the argument must be a String, or the cast
        // throws ClassCastException.
        switch (this.$type) {
            case 0: {
                return CRSCache.e(this.$crsName, (String) object);
            }
            default: {
                return CRSCache.d(this.$crsName, (String) object);
            }
        }
    }
}
