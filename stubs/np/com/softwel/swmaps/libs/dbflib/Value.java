// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A field value of a record; the subclasses hold a String, Number, Boolean, Date or raw bytes.
 */
public abstract class Value {
    final Object typed;

    Value(Object typed) {
        this.typed = typed;
    }

    @Override
    public String toString() {
        return String.valueOf(typed);
    }
}
