// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * Table file version. DBASE_4 tables without memo fields have the dBASE III layout, version
 * byte 0x03.
 */
public enum Version {
    DBASE_4(0x03);

    final int versionByte;

    Version(int versionByte) {
        this.versionByte = versionByte;
    }
}
