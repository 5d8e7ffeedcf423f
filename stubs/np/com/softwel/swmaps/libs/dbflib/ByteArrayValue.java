// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * Raw field bytes, as stored in the file.
 */
public class ByteArrayValue extends Value {
    public ByteArrayValue(byte[] value) {
        super(value);
    }
}
