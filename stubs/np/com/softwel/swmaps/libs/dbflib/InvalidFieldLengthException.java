// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A field's length or decimal count is not allowed for its type.
 */
public class InvalidFieldLengthException extends Exception {
    public InvalidFieldLengthException(String message) {
        super(message);
    }
}
