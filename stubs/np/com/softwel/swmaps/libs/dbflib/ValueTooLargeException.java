// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A value does not fit in the length of its field.
 */
public class ValueTooLargeException extends Exception {
    public ValueTooLargeException(String message) {
        super(message);
    }
}
