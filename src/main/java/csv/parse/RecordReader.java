package csv.parse;

import java.io.Closeable;

/**
 * Parses records from a data source.
 */
public interface RecordReader extends Closeable {

  /**
   * Parses the next record.
   *
   * @return <code>false</code> if the end of the data has been reached, otherwise <code>true</code>.
   */
  boolean parse();

  /**
   * Returns the current record number (line number).
   *
   * @return record number.
   */
  long getRecordNumber();
}
