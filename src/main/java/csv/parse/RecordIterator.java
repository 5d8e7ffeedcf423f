package csv.parse;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is a peek-ahead iterator: hasNext reads one record and caches it until next hands it out.
 */
public final class RecordIterator implements Iterator<CsvRecord>, Closeable {

    /**
     * Associated CSV reader.
     */
    public final CsvReader reader;

    /**
     * Already consumed next record.
     */
    public CsvRecord nextRecord;

    /**
     * Marks if the next record was already consumed.
     */
    public boolean hasPeeked;

    /**
     * Creates a new record iterator.
     *
     * @param reader the reader this iterator is bound to.
     */
    public RecordIterator(final CsvReader reader) {
        this.reader = reader;
    }

    @Override
    public void close() throws IOException {
        // Closing the iterator closes the whole reader.
        reader.close();
    }

    @Override
    public boolean hasNext() {
        if (!hasPeeked) {
           nextRecord = CsvReader.readNext(reader);
           hasPeeked = true;
        }
        // At end of data the cached null stays peeked, so repeated calls keep returning false
        // without reading again.
        return nextRecord != null;
    }

    @Override
    public CsvRecord next() {
        // Without a prior hasNext, next reads directly and hasPeeked stays false, so the following
        // call reads a fresh record.
        if (!hasPeeked) {
            nextRecord = CsvReader.readNext(reader);
        }
        if (nextRecord == null) {
            throw new NoSuchElementException();
        }
        hasPeeked = false;
        return nextRecord;
    }
}
