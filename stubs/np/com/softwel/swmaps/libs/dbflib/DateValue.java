// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A DATE field value, written as yyyyMMdd.
 */
public class DateValue extends Value {
    public DateValue(java.util.Date value) {
        super(value);
    }
}
