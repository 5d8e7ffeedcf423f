/*
 * Collects the fields of the record being parsed; a RecordReader writes it and CsvReader copies it
 * out. The parser resets fieldCount, recordLength and state before each record, then calls
 * appendField once per field, or setComment or markEmptyRecord for a whole line. state holds 1 for
 * data, 2 for a comment and 3 for an empty line. Size limits are checked as each field arrives,
 * and a breach throws GeometryException.
 */
package csv.parse;

import geometry.GeometryException;

public final class ParserState {

    public final FieldProcessor commentStrategy;

    public final int maxFieldSize;

    public final int maxBufferSize;
    public final int maxRecordSize;

    /**
     * Current state for payload.
     */
    public int state;

    /**
     * Line number on which the current record starts.
     */
    public long lineNumber;

    /**
     * Current fields.
     */
    public String[] fields;
    public int fieldCount;
    public int recordLength;

    /**
     * Creates a simple default FSM object.
     */
    public ParserState() {
        // Limits are fixed here: 16384 fields per record, 16777216 chars per field, 67108864 chars
        // per record.
        this.maxFieldSize =  16384;
        this.maxBufferSize =  16777216;
        this.maxRecordSize =  67108864;
        this.commentStrategy =  FieldProcessor.NOP;
        state = 1;
        // Starts with 32 slots; appendField doubles it up to 16384.
        fields = new String[Math.min(32, maxFieldSize)];
    }

    /**
     * Appends new field.
     *
     * @param field   data to append.
     * @param offset  offset of data.
     * @param len     length of data.
     * @param quoted  if the field is quoted.
     */
    public void appendField(final char[] field, final int offset, final int len, final boolean quoted) {
        String preprocessed = new String(field, offset, len);
        
        final var newLength = preprocessed.length();

        // The per-field check uses maxBufferSize, so a field of exactly 16777216 chars still
        // passes.
        if (maxBufferSize < newLength) {
            final String message = ErrorMessages.fieldTooLargeMessage(new Object[]{fieldCount, lineNumber, maxBufferSize});
            throw new GeometryException(message);
        }

        // recordLength sums every field of the record; e.g. at 67000000 chars, a 200000-char field
        // pushes the total past 67108864 and throws.
        if (maxRecordSize < recordLength + newLength) {
            final String message = ErrorMessages.recordTooLargeMessage(new Object[]{fieldCount, lineNumber, maxRecordSize});
            throw new GeometryException(message);
        }

        // Growth runs 32, 64, and so on up to 16384; once all 16384 slots are filled, the next
        // field throws.
        if (fieldCount == fields.length) {
            if (fields.length == maxFieldSize) {
                final String message = ErrorMessages.tooManyFieldsMessage(new Object[]{lineNumber, maxFieldSize});
                throw new GeometryException(message);
            }

            final String[] newBuffer = new String[Math.min(maxFieldSize, fields.length * 2)];
            System.arraycopy(fields, 0, newBuffer, 0, fieldCount);
            fields = newBuffer;
        }

        fields[fieldCount++] = preprocessed;
        recordLength += newLength;
    }

    public void setComment(final char[] comment, final int offset, final int len) {
        // Marks the record as a comment before the size check, so state is already 2 if that check
        // throws.
        state = 2;
        String preprocessed = new String(comment, offset, len);

        final var newLength = preprocessed.length();

        if (maxBufferSize < newLength) {
            final String message =
                    ErrorMessages.fieldTooLargeMessage(new Object[]{fieldCount, lineNumber, maxBufferSize});
            throw new GeometryException(message);
        }

        recordLength += newLength;
        // A comment is always the single field at index 0; the array has at least 32 slots, so
        // index 0 exists.
        fields[0] = preprocessed;
        fieldCount = 1;
    }

    public void markEmptyRecord() {
        state = 3;
        // An empty line becomes one empty-string field, so CsvReader copies a one-element array.
        fields[0] = "";
        fieldCount = 1;
    }

}
