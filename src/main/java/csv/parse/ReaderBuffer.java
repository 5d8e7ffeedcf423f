package csv.parse;

import app.context.ProjectHelper;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

public final class ReaderBuffer implements Closeable {

    /**
     * Size of a read chunk, at most 8192 characters.
     */
    public final int chunkSize;

    /**
     * Internal char buffer.
     */
    public char[] buffer;

    /**
     * Associated reader.
     */
    public final BufferedReader reader;

    /**
     * Max buffer size we do not want to exceed.
     */
    public final int maxBufferSize;

    public int readEnd;
    public int readStart;
    public int filled;

    public ReaderBuffer(final BufferedReader reader, final int maxBufferSize) {
        ProjectHelper.checkArgument("maxBufferSize must be > 0", maxBufferSize > 0);
        this.reader = reader;
        this.maxBufferSize = maxBufferSize;
        // The chunk is at most 8192 characters, and the buffer starts at twice that, capped by
        // maxBufferSize. A maximum of 100 gives 100 and 100; a maximum of 2^24 gives 8192 and
        // 16384.
        this.chunkSize = Math.min(maxBufferSize, 8192);
        buffer = new char[Math.min(maxBufferSize, chunkSize * 2)];
    }

    @Override
    public void close() throws IOException {
        // A null reader is tolerated on close.
        if (reader != null) {
            reader.close();
        }
    }

    
}
