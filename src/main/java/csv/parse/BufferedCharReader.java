package csv.parse;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

/**
 * Lightweight buffered char reader.
 *
 * <p>This reader wraps a {@link BufferedReader} and provides efficient character-by-character
 * access. It is used by the relaxed CSV parser.
 */
public final class BufferedCharReader implements Closeable {

    /**
     * Underlying reader.
     */
    public final BufferedReader reader;

    /**
     * Position of the next character to read.
     */
    public int position;
    /**
     * This marks the end of valid data, or is -1 once input has ended with nothing left unread.
     */
    public int limit;
    public final char[] buffer;

    public BufferedCharReader(final BufferedReader reader) {
        this.reader = reader;
        buffer = new char[8192];
    }

    public boolean matches(final char[] expected) {
        ensureAvailable(expected.length);

        // Near end of input fewer characters may be buffered than were asked for. No input is
        // consumed on a mismatch.
        if (limit - position < expected.length) {
            return false;
        }

        for (int i = 0; i < expected.length; i++) {
            if (buffer[position + i] != expected[i]) {
                return false;
            }
        }

        position += expected.length;
        return true;
    }

    public boolean consumeLf() {
        ensureAvailable(1);

        // This consumes only a '\n' that comes right next, so "\r\n" counts as one line break.
        if (position < limit && buffer[position] == '\n') {
            position++;
            return true;
        }

        return false;
    }

    /**
     * Ensures that at least count characters are available in the buffer or returns if it has reached EOF.
     * If the space left in the buffer is less than count, the buffer is compacted by moving the existing data to the
     * beginning of the buffer.
     *
     * @param count the number of characters to ensure are available.
     */
    public void ensureAvailable(final int count) {
        final int available = limit - position;
        // After end of input (limit -1) nothing more is read.
        if (limit == -1 || count <= available) {
            return;
        }

        final int remaining = buffer.length - position;
        // Data moves to the front only when the request does not fit after position. For example,
        // position 8000, 150 unread and count 300 needs 8300 > 8192, so the 150 characters shift
        // to index 0.
        if (position > 0 && count > remaining) {
            System.arraycopy(buffer, position, buffer, 0, available);
            position = 0;
            limit = available;
        }

        while (limit - position < count) {
            final int bytesRead;
            try {
                bytesRead = reader.read(buffer, limit, buffer.length - limit);
            } catch (final IOException e) {
                // The checked IOException passes through undeclared; CsvReader.readNext recognises
                // it and wraps it.
                throw sneakyThrow(e);
            }
            if (bytesRead == -1) {
                // At end of input with nothing unread, limit becomes -1. If characters remain,
                // limit is kept so they can still be consumed, and this method may return with
                // fewer than count.
                limit = position >= limit ? -1 : limit;
                break;
            }

            limit += bytesRead;
        }
    }

    public int read() {
        ensureAvailable(1);

        if (position >= limit) {
            return -1;
        }

        // This returns a char value from 0 to 65535, or -1 at end of input.
        return buffer[position++];
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
