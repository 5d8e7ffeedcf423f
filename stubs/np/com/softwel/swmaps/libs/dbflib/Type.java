// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * Field types of a dBASE table, in the order the program's switch maps and ordinal checks use.
 * Tables are created with CHARACTER, NUMBER, FLOAT, LOGICAL and DATE fields only; the other types
 * need a memo file and are only read, as raw bytes.
 */
public enum Type {
    NUMBER('N'),
    FLOAT('F'),
    CHARACTER('C'),
    LOGICAL('L'),
    DATE('D'),
    MEMO('M'),
    GENERAL('G'),
    PICTURE('P'),
    BINARY('B');

    final char code;

    Type(char code) {
        this.code = code;
    }

    static Type fromCode(char code) {
        for (Type type : values()) {
            if (type.code == Character.toUpperCase(code)) {
                return type;
            }
        }
        return null;
    }
}
