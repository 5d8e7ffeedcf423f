// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A number for a NUMBER or FLOAT field, written with the field's decimal count.
 */
public class NumberValue extends Value {
    public NumberValue(Number value) {
        super(value);
    }
}
