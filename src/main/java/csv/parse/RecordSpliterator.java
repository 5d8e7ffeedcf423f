package csv.parse;

import java.util.Spliterator;
import java.util.function.Consumer;

public final class RecordSpliterator implements Spliterator<CsvRecord> {

    /**
     * The reader this spliterator is bound to.
     */
    public final CsvReader reader;

    /**
     * Creates new spliterator.
     *
     * @param reader reader to bind to.
     */
    public RecordSpliterator(final CsvReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean tryAdvance(final Consumer<? super CsvRecord> action) {
        // Records are read lazily, one per call, from the shared reader.
        final CsvRecord record = CsvReader.readNext(reader);
        if (record == null) {
            return false;
        }

        action.accept(record);
        return true;
    }

    @Override
    public Spliterator<CsvRecord> trySplit() {
        // Splitting is not trivially possible
        return null;
    }

    @Override
    public long estimateSize() {
        // The number of records is unknown up front, so Long.MAX_VALUE is reported, as Spliterator
        // requires for an unknown size.
        return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
        // NONNULL holds because tryAdvance stops at a null record instead of passing it on.
        return Spliterator.ORDERED | Spliterator.NONNULL;
    }
}
