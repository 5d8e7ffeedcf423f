// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * A column of a table: name (at most 10 characters), type, length in bytes and, for NUMBER and
 * FLOAT, the number of decimals.
 */
public class Field {
    private final String name;
    private final Type type;
    private final int length;
    private final int decimalCount;

    public Field(String name, Type type, int length) {
        this(name, type, length, 0);
    }

    public Field(String name, Type type, int length, int decimalCount) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDecimalCount() {
        return decimalCount;
    }
}
