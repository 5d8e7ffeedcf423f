// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * The table file's header or size is not that of a dBASE table.
 */
public class CorruptedTableException extends Exception {
    public CorruptedTableException(String message) {
        super(message);
    }
}
