// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A value does not suit the type of the field it is written to.
 */
public class DataMismatchException extends Exception {
    public DataMismatchException(String message) {
        super(message);
    }
}
