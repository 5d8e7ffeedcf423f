/*
 * Buffers characters in a fixed 8192-char array in front of the wrapped PrintWriter. The array is
 * written out when it fills, and flush and close empty it before delegating, so no pending chars
 * are left behind.
 */
package csv.write;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BufferedCsvWriter extends FilterWriter implements CsvSink {

    public final char[] bufferData = new char[8192];
    public int bufferPos;

    public BufferedCsvWriter(PrintWriter out) {
        super(out);
    }

    /**
     * Writes the pending chars and resets the position without flushing out itself.
     */
    public final void flushBuffer() throws IOException {
        out.write(bufferData, 0, bufferPos);
        bufferPos = 0;
    }

    @Override
    public final void close() throws IOException {
        flushBuffer();
        super.close();
    }

    @Override
    public final void flush() throws IOException {
        flushBuffer();
        super.flush();
    }

    @Override
    public void newLine() {

    }

    @Override
    public final void write(int ch) throws IOException {
        // A flush happens only when the array is full, so at most 8192 chars are ever pending.
        if (bufferPos == bufferData.length) {
            flushBuffer();
        }
        bufferData[bufferPos++] = (char) ch;
    }

    @Override
    public final void write(char[] cbuf, int off, int len) throws IOException {
        // The >= test flushes even when a chunk would exactly fill the array. With bufferPos 8000
        // and len 192 the buffer is flushed first and the 192 chars land at position 0.
        if (bufferPos + len >= bufferData.length) {
            flushBuffer();
            // chunks at least as large as the buffer bypass it
            if (len >= bufferData.length) {
                out.write(cbuf, off, len);
                return;
            }
        }
        System.arraycopy(cbuf, off, bufferData, bufferPos, len);
        bufferPos += len;
    }

    @Override
    public final void write(String str, int off, int len) throws IOException {
        // Follows the same policy as the char-array write, with String.getChars copying straight
        // into the array.
        if (bufferPos + len >= bufferData.length) {
            flushBuffer();
            if (len >= bufferData.length) {
                out.write(str, off, len);
                return;
            }
        }
        str.getChars(off, off + len, bufferData, bufferPos);
        bufferPos += len;
    }
}
