package csv.parse;

import java.util.Arrays;

/**
 * A CSV record with its data and starting line number.
 *
 * <p>Instances are created by {@link CsvReader}.
 */
public final class CsvRecord {

    /**
     * Starting line number of a record.
     */
    public final long startingLineNumber;

    /**
     * Array holding all fields of a record.
     */
    public final String[] fields;

    /**
     * Flag if record is a comment.
     */
    public final boolean comment;

    /**
     * Constructor used by {@link CsvReader} and associated classes.
     *
     * @param startingLineNumber the line number on which this record starts.
     * @param fields             field data.
     * @param comment            is this record a comment?
     */
    public CsvRecord(final long startingLineNumber, final String[] fields, final boolean comment) {
        // For fields with quoted line breaks, this is the first line of the record, not the last.
        this.startingLineNumber = startingLineNumber;
        // The array is stored as given; CsvReader passes a fresh copy for each record.
        this.fields = fields;
        // This is true only for records from the comment state; data records and empty lines are
        // false.
        this.comment = comment;
    }

    @Override
    public String toString() {
        ToStringHelpers.ensureInitialized();
        final var instanceName = CsvRecord.class.getSimpleName();
        // Output looks like "CsvRecord[startingLineNumber=3, fields=[a, b], comment=false]".
        return ToStringHelpers.newJoiner(instanceName + "[")
                .add("startingLineNumber=" + startingLineNumber)
                .add("fields=" + Arrays.toString((Object[]) fields))
                .add("comment=" + comment)
                .toString();
    }
}
