// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * Text for a CHARACTER field.
 */
public class StringValue extends Value {
    public StringValue(String value) {
        super(value);
    }
}
