/*
 * Parses comma-separated records with double-quote quoting from a BufferedReader, one record per
 * parse call, writing into the shared ParserState. Characters come through a BufferedCharReader,
 * and each field is gathered in a growable fieldBuffer and handed to appendField when it ends.
 * Empty lines and comment lines go through markEmptyRecord and setComment instead. recordNumber is
 * the line a record starts on, and pendingLines carries line breaks inside quoted fields into the
 * next record's number.
 */
package csv.parse;

import app.context.ProjectHelper;
import app.geo.GeoUtils;
import geometry.GeometryException;

import java.io.BufferedReader;
import java.io.IOException;

public final class RelaxedParser implements RecordReader {

    public final char fieldSeparator;

    /**
     * Special reference to support fieldsep suffix.
     */
    public final char[] suffix;
    public final char quoteCharacter;
    public final char commentCharacter;
    /**
     * 1 turns comment detection off; any other value lets a comment character at the start of a
     * record begin a comment line.
     */
    public final int commentStrategy;

    public final ParserState parserState;

    /**
     * Configurable max field buffer size.
     */
    public final int maxFieldBufferSize;

    public final BufferedCharReader input;

    /**
     * Current field buffer.
     */
    public char[] fieldBuffer;

    /**
     * Number of characters in the field buffer.
     */
    public int fieldLength;

    /**
     * Number of record.
     */
    public long recordNumber;

    /**
     * Number of lines to add to record number.
     */
    public int pendingLines = 1;

    /**
     * Constructs a new object which parses CSV data from the provided reader.
     *
     * @param commentStrategy strategy of comment handling.
     * @param commentCharacter comment start character.
     * @param parserState the current parser state, must not be {@code null}.
     * @param maxFieldBufferSize the maximum allowed amount of characters per field.
     * @param reader the data source.
     */
    public RelaxedParser(final int commentStrategy, final char commentCharacter,
            final ParserState parserState, final int maxFieldBufferSize, final BufferedReader reader) {
        // A newline as comment character would clash with the empty-line and line-end handling in
        // parse.
        ProjectHelper.checkArgument("commentCharacter must not be a newline char", !GeoUtils.isNewlineChar(commentCharacter));

        // With comments off only separator and quote must differ; otherwise all three must.
        if (commentStrategy == 1) {
            ProjectHelper.checkArgument(ErrorMessages.controlCharsMessage(new Object[]{",".charAt(0), '"'}), !GeoUtils.hasDuplicateChars(",".charAt(0), '"'));
        } else {
            ProjectHelper.checkArgument(ErrorMessages.controlCharsWithCommentMessage(new Object[]{",".charAt(0), '"', commentCharacter}), !GeoUtils.hasDuplicateChars(",".charAt(0), '"', commentCharacter));
        }

        this.fieldSeparator = ",".charAt(0);
        // With suffix null, every separator ends a field without checking any following
        // characters.
        this.suffix = null;
        this.quoteCharacter = '"';
        this.commentStrategy = commentStrategy;
        this.commentCharacter = commentCharacter;
        this.parserState = parserState;
        this.maxFieldBufferSize = maxFieldBufferSize;

        this.input = new BufferedCharReader(reader);
        // Starts at no more than 8192 chars and grows in appendChar.
        this.fieldBuffer = new char[Math.min(maxFieldBufferSize, 8192)];
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public long getRecordNumber() {
        return recordNumber;
    }

    public void appendChar(final int data) {
        // Doubles, capped at maxFieldBufferSize; e.g. with a limit of 10000 it grows 8192 to
        // 10000, and a full 10000-char buffer then throws.
        if (fieldBuffer.length == fieldLength) {
            if (fieldBuffer.length == maxFieldBufferSize) {
                final String message =
                        ErrorMessages.bufferTooSmallMessage(new Object[]{maxFieldBufferSize});
                throw new GeometryException(message);
            } else {
                final char[] newBuffer = new char[Math.min(maxFieldBufferSize, fieldBuffer.length * 2)];
                System.arraycopy(fieldBuffer, 0, newBuffer, 0, fieldBuffer.length);
                fieldBuffer = newBuffer;
            }
        }

        // The field buffer only grows here; the fast paths in parse stop when it is full and fall
        // back to this method.
        fieldBuffer[fieldLength++] = (char) data;
    }

    /**
     * Reads the next record from the associated input.
     *
     * @return {@code false} if EOF of the input has been reached, otherwise {@code true}.
     */
    @Override
    public boolean parse() {
        recordNumber += pendingLines;
        pendingLines = 1;

        parserState.lineNumber = recordNumber;
        // Reset before reading, so a call that hits end of input leaves no stale fields.
        parserState.fieldCount = 0;
        parserState.recordLength = 0;
        parserState.state = 1;

        int data = input.read();
        if (data == -1) {
            return false;
        }

        // Handle empty lines
        if (data == '\r') {
            input.consumeLf();
            parserState.markEmptyRecord();
            return true;
        } else if (data == '\n') {
            parserState.markEmptyRecord();
            return true;
        }

        // Handle comments
        if (data == commentCharacter && commentStrategy != 1) {
            // Comment text excludes the comment character and the line ending; end of input also
            // ends it.
            do {
                data = input.read();
                if (data == -1 || data == '\n') {
                    break;
                }

                if (data == '\r') {
                    input.consumeLf();
                    break;
                }

                appendChar(data);
            } while (true);

            parserState.setComment(fieldBuffer, 0, fieldLength);
            // Cleared so the next record's first field starts empty.
            fieldLength = 0;
            return true;
        }

        // Handle character data
        while (true) {
            final char[] suffix = this.suffix;
            final char separator = fieldSeparator;
            final char quote = quoteCharacter;

            final boolean continueToNextRecord;
            // A field is quoted only if the quote is its first character; a quote later in an
            // unquoted field is kept as text.
            if (data == quote) {
                // Handle quoted field
                while (true) {
                    data = input.read();
                    // End of input inside quotes ends the field and the record with what was read
                    // so far.
                    if (data == -1) {
                        continueToNextRecord = true;
                        break;
                    }

                    // Fast path: copy buffered characters directly
                    while (fieldLength < fieldBuffer.length && input.limit > input.position && data != '\r'
                            && data != '\n' && data != quote) {
                        fieldBuffer[fieldLength++] = (char) data;
                        data = (char) input.buffer[input.position++];
                    }

                    // A quote is either the first half of a doubled quote, stored as one, or the
                    // closing quote; e.g. "a""b" yields a"b.
                    if (data == quote) {
                        // Check for escaped quote
                        data = input.read();
                        if (data == quote) {
                            appendChar(data);
                            continue;
                        }

                        if (data == -1) {
                            continueToNextRecord = true;
                            break;
                        }

                        // After the closing quote, a line end or end of input ends the record, a
                        // comma ends only the field, and any other character throws.
                        if (data == '\r') {
                            input.consumeLf();
                        } else if (data != '\n') {
                            if (data == separator && (suffix == null || input.matches(suffix))) {
                                continueToNextRecord = false;
                                break;
                            }

                            throw new GeometryException(ErrorMessages.unexpectedCharAfterQuoteMessage(
                                    new Object[]{data, data}));
                        }

                        continueToNextRecord = true;
                        break;
                    }

                    // Line breaks inside quotes stay in the field; CRLF is stored as both chars
                    // but counted as one line for pendingLines.
                    appendChar(data);
                    if (data == '\r') {
                        if (input.consumeLf()) {
                            appendChar('\n');
                        }

                        pendingLines++;
                    } else if (data == '\n') {
                        pendingLines++;
                    }
                }
                parserState.appendField(fieldBuffer, 0, fieldLength, true);
                fieldLength = 0;

                if (continueToNextRecord) {
                    break;
                }
            } else {
                // Handle unquoted field
                while (true) {
                    // Slow path: taken when the field buffer is full, the input buffer is drained,
                    // or data is CR, LF, the separator or a quote.
                    if (fieldLength >= fieldBuffer.length || input.limit <= input.position || data == '\r' ||
                            data == '\n' || data == separator || data == quote) {
                        if (data == separator && (suffix == null || input.matches(suffix))) {
                            continueToNextRecord = false;
                            break;
                        }

                        // CR or LF ends the record; a following LF after CR is consumed so it is
                        // not read as an empty line.
                        if (data == '\r') {
                            input.consumeLf();
                        } else if (data != '\n') {
                            // Any other char here, such as a quote or any char met with a full or
                            // drained buffer, goes through appendChar so the buffer can grow, and
                            // reading resumes; end of input ends the record.
                            appendChar(data);
                            data = input.read();
                            if (data != -1) {
                                // Continue reading data
                                continue;
                            }
                        }

                        continueToNextRecord = true;
                        break;
                    }

                    fieldBuffer[fieldLength++] = (char) data;
                    // Reads straight from the input buffer; the check above guarantees position is
                    // below limit here.
                    data = input.buffer[input.position++];
                }

                parserState.appendField(fieldBuffer, 0, fieldLength, false);
                fieldLength = 0;

                if (continueToNextRecord) {
                    break;
                }
            }

            // Reads the first char of the next field after a comma; end of input here adds a
            // trailing empty field, so a, yields two fields.
            data = input.read();
            if (data == -1) {
                parserState.appendField(fieldBuffer, 0, fieldLength, false);
                fieldLength = 0;
                break;
            }
        }

        // Returns true even when input ends mid-record, because that record's fields were already
        // stored.
        return true;
    }
}
