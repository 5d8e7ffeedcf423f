/*
 * Declares the character sink a CSV writer uses: single chars, array and string slices, a newLine
 * hook, closing and flushing.
 */
package csv.write;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface CsvSink extends Closeable, Flushable {
    void newLine();
    void write(int b) throws IOException;
    void write(char[] buffer, int offset, int length) throws IOException;
    void write(String string, int offset, int length) throws IOException;
}
