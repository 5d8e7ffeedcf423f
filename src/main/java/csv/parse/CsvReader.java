package csv.parse;

import geometry.GeometryException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Spliterator;

/**
 * Reads CSV records from a CSV source.
 */
public final class CsvReader implements Iterable<CsvRecord>, Closeable {

    public final RecordReader parser;
    public final ParserState state;
    public final RecordIterator iterator;
    public final int commentStrategy;
    public final boolean skipEmptyLines;

    /**
     * This stays -1 until the first data record fixes the expected field count; comments and empty
     * lines never set it.
     */
    public int lastFieldCount = -1;
    public final boolean checkFieldCount;

    /**
     * Constructs a new reader for CSV data.
     * Use a {@link CsvReaderBuilder} to build one.
     *
     * @param parser         the parser to use, must not be <code>null</code>.
     * @param state          the current parser state, must not be <code>null</code>.
     * @param commentStrategy the strategy for handling comments.
     * @param skipEmptyLines {@code true} if empty lines should be skipped, {@code false} otherwise.
     */
    public CsvReader(final RecordReader parser, final ParserState state, final int commentStrategy,
            final boolean skipEmptyLines) {
        // One iterator exists per reader, so every iterator() call returns the same instance and
        // shares its read position.
        this.iterator = new RecordIterator(this);
        this.parser = parser;
        this.state = state;
        this.commentStrategy = commentStrategy;
        this.skipEmptyLines = skipEmptyLines;
        this.checkFieldCount = true;
    }

    /**
     * Any failure while reading is rethrown unchecked with the record number as context: I/O
     * errors become UncheckedIOException and all others become GeometryException.
     */
    public static CsvRecord readNext(final CsvReader reader) {
        try {
            return reader.readRecord();
        } catch (final Throwable e) {
            // The parser throws I/O errors without declaring them
            if (e instanceof IOException) {
                ToStringHelpers.ensureReady();
                throw ToStringHelpers.wrapIoException((IOException) e, reader.errorContext());
            }
            throw new GeometryException(reader.errorContext(), e);
        }
    }

    /**
     * Creates a new instance of the CSV reader builder with default settings.
     *
     * @return new builder.
     */
    public static CsvReaderBuilder defaultBuilder() {
        final CsvReaderBuilder csvReaderBuilder = new CsvReaderBuilder();
        // Strategy 1 is NONE, so by default '#' lines are parsed as data.
        csvReaderBuilder.commentStrategy = 1;
        csvReaderBuilder.commentCharacter = '#';
        csvReaderBuilder.skipEmptyLines = true;
        // 16777216 is 2^24, which is 16 Mi characters.
        csvReaderBuilder.maxBufferSize = 16777216;
        return csvReaderBuilder;
    }
    
    public String errorContext() {
        // The first record gets a fixed message instead of a numbered one.
        if (parser.getRecordNumber() == 1) {
            return "Exception when reading first record";
        }
        return ErrorMessages.readExceptionMessage(new Object[] {parser.getRecordNumber()});
    }
    
    /**
     * Closes the reader.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        parser.close();
    }

    /**
     * Reads the next record from the data source.
     *
     * @return the next record or {@code null} at the end of the data.
     */
    public CsvRecord readRecord() {
        CsvRecord current;
        do {
            if (!parser.parse()) {
                // Returning null signals end of data, even when earlier lines were skipped.
                return null;
            }

            // The parser reuses the fields array for every record, so exactly fieldCount entries
            // are copied before the next parse overwrites them.
            int length = state.fieldCount;
            final String[] fieldsCopy = new String[length];
            System.arraycopy(state.fields, 0, fieldsCopy, 0, length);

            // States: 1 = data, 2 = comment, 3 = empty line
            current = new CsvRecord(state.lineNumber, fieldsCopy, state.state == 2);
            // Setting current to null makes the loop read again; this is how skipped comments and
            // empty lines are dropped.
            switch (state.state) {
                case 1:
                    if (checkFieldCount) {
                        length = state.fieldCount;
                        if (lastFieldCount == -1) {
                            lastFieldCount = length;
                        } else if (length > lastFieldCount) {
                            final String message = ErrorMessages.fieldCountMismatchMessage(new Object[]{parser.getRecordNumber(), length, lastFieldCount});
                            throw new GeometryException(message);
                        } else if (length < lastFieldCount) {
                            final String message = ErrorMessages.fieldCountMismatchMessage(new Object[]{parser.getRecordNumber(), length, lastFieldCount});
                            throw new GeometryException(message);
                        }
                    }
                    break;
                case 2:
                    if (commentStrategy == 2) {
                        current = null;
                    }
                    break;
                case 3:
                    if (skipEmptyLines) {
                        current = null;
                    }
                    break;
            }

        } while (current == null);

        return current;
    }




    @Override
    public Iterator<CsvRecord> iterator() {
        return iterator;
    }

    @Override
    public Spliterator<CsvRecord> spliterator() {
        // Each call returns a new spliterator, but all of them read from the same parser, so every
        // record is consumed only once across the iterator and all spliterators.
        return new RecordSpliterator(this);
    }

    @Override
    public String toString() {
        ToStringHelpers.ensureInitialized();
        final var instanceName = CsvReader.class.getSimpleName();
        return ToStringHelpers.newJoiner(instanceName + "[")
                .add("commentStrategy=" + CommentStrategy.commentStrategyName(commentStrategy))
                .add("skipEmptyLines=" + skipEmptyLines)
                .add("allowExtraFields=" + false)
                .add("allowMissingFields=" + false)
                .add("parser=" + parser.getClass().getSimpleName())
                .toString();
    }
}
