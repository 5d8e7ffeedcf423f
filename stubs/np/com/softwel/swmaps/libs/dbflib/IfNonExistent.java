// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

/**
 * What Table.open does when the file does not exist: CREATE writes a new empty table with the
 * fields given to the Table constructor.
 */
public enum IfNonExistent {
    CREATE
}
