// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A field type that a new table cannot hold (types that need a memo file).
 */
public class InvalidFieldTypeException extends Exception {
    public InvalidFieldTypeException(String message) {
        super(message);
    }
}
