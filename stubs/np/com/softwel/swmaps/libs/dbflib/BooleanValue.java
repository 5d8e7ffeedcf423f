// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A LOGICAL field value, written as T or F.
 */
public class BooleanValue extends Value {
    public BooleanValue(Boolean value) {
        super(value);
    }
}
