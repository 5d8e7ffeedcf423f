/*
 * Parses delimited text one record per parse() call and pushes each field or comment into the
 * shared ParserState handler instead of returning it. A ReaderBuffer holds the chars: its
 * readStart marks how far it is filled, filled is the scan position and readEnd is the start of
 * the unfinished field. This keeps a field that straddles two reads, and the buffer is compacted
 * or grown before each refill. The state bits carry quoting, comment and CR context across reads
 * and records. lineCount tracks line breaks inside quoted fields, so each record's number is its
 * first physical line.
 */
package csv.parse;

import app.context.ProjectHelper;
import app.geo.GeoUtils;
import geometry.GeometryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class CsvParser implements RecordReader {

    public final char fieldSeparator;
    public final char quoteChar;
    public final int quoteMode;
    public final char commentChar;
    public final ParserState fieldHandler;
    public final ReaderBuffer buffer;

    /**
     * These are bit flags kept in state. QUOTED with INSIDE_QUOTES marks an open quoted field,
     * QUOTED alone a closed one, DATA_COLUMN an unquoted field with content, and AFTER_SEPARATOR a
     * field begun after a separator. LAST_CHAR_CR marks a record ended by CR whose following LF
     * must be skipped. NORMAL is zero.
     */
    private static final int COMMENT = 16;
    private static final int LAST_CHAR_CR = 32;
    private static final int DATA_COLUMN = 1;
    private static final int QUOTED = 2;
    private static final int INSIDE_QUOTES = 4;
    private static final int AFTER_SEPARATOR = 8;
    private static final int NORMAL = 0;

    /**
     * Holds the line number of the current record's first line; it starts at 0 and becomes 1 on
     * the first parse.
     */
    public long recordNumber;
    public int state;
    public boolean eof;
    /**
     * Counts line breaks consumed by the current record, starting at 1, and is added to
     * recordNumber at the next parse. A record whose quoted field holds two line breaks moves the
     * next number up by 3.
     */
    public int lineCount = 1;
    /**
     * Stays true until the current record's first separator; an empty line is recognised only
     * while it holds.
     */
    public boolean atStart;

    /**
     * Rejects a separator or comment char that is a newline and checks that the control chars are
     * distinct. With quoteMode 1 comments are off, so the comment char is left out of that check.
     */
    public CsvParser(char fieldSeparator, int quoteMode, char commentCharacter, ParserState fieldHandler, int quoteCharacter, BufferedReader reader) {
        ProjectHelper.checkArgument("fieldSeparator must not contain newline chars",
                !GeoUtils.isNewlineChar(fieldSeparator));
        ProjectHelper.checkArgument("commentCharacter must not be a newline char", !GeoUtils.isNewlineChar(commentCharacter));
        if (quoteMode == 1) {
            ProjectHelper.checkArgument(ErrorMessages.controlCharsMessage(fieldSeparator, '"'), !GeoUtils.hasDuplicateChars(fieldSeparator, '"'));
        } else {
            ProjectHelper.checkArgument(ErrorMessages.controlCharsWithCommentMessage(fieldSeparator, '"', commentCharacter), !GeoUtils.hasDuplicateChars(fieldSeparator, '"', commentCharacter));
        }
        this.fieldSeparator = fieldSeparator;
        this.quoteChar = '"';
        this.quoteMode = quoteMode;
        this.commentChar = commentCharacter;
        this.fieldHandler = fieldHandler;
        this.buffer = new ReaderBuffer(reader, quoteCharacter);
    }

    /**
     * Hands one field to the handler. A quoted field loses its surrounding quotes and has each
     * doubled quote collapsed to one, in place in buf. A comment goes to setComment, and any other
     * field is passed as is. For buf holding "a""b" with from 0 and to 6, start is 1 and
     * contentEnd is 5, so the handler receives the 3 chars a"b at offset 1.
     */
    public final void emitField(char[] buf, int from, int to, int state, char quote) {
        ParserState handler = this.fieldHandler;
        if ((state & QUOTED) != 0) {
            int start = from + 1;
            // The closing quote is dropped only if present, so an unterminated quoted field at end
            // of input keeps its last char.
            int contentEnd = to - (buf[to - 1] == quote ? 1 : 0);
            int scanStart = start;
            while (scanStart < contentEnd && buf[scanStart] != quote) scanStart++;
            // Chars before the first quote are already in place, so copying starts there.
            int writePos = scanStart;
            // collapse doubled quote characters in place
            boolean inEscape = false;
            // The first quote of a pair only toggles inEscape and the second is written, so
            // writePos never passes p.
            for (int p = scanStart; p < contentEnd; p++) {
                char c = buf[p];
                if (c == quote) {
                    inEscape = !inEscape;
                    if (!inEscape) {
                        buf[writePos++] = c;
                    }
                } else {
                    buf[writePos++] = c;
                }
            }
            handler.appendField(buf, start, writePos - start, true);
        } else if ((state & COMMENT) != 0) {
            // from already points past the comment char, so the text excludes it.
            handler.setComment(buf, from, to - from);
        } else {
            handler.appendField(buf, from, to - from, false);
        }
    }

    @Override
    public final void close() throws IOException {
        buffer.close();
    }

    @Override
    public final boolean parse() {
        // Once eof is set, every later call returns false without reading.
        if (eof) return false;

        // The previous record's line count is added first; on the first call 0 + 1 gives record 1.
        long startLine = recordNumber += lineCount;
        lineCount = 1;
        ParserState handler = this.fieldHandler;
        handler.lineNumber = startLine;
        handler.fieldCount = 0;
        handler.recordLength = 0;
        handler.state = 1;
        atStart = true;

        boolean continueRead;
        do {
            ReaderBuffer rb = buffer;
            if (rb.readStart == rb.filled) {
                // all buffered chars are consumed: make room in the buffer and read more
                int minChars = rb.chunkSize;
                Reader reader = rb.reader;
                boolean success = false;
                if (reader != null) {
                    // Room is made only when fewer than chunkSize free slots remain after
                    // readStart, since each read asks for chunkSize chars.
                    if (rb.buffer.length - rb.readStart < minChars) {
                        // With no partial field pending, the buffer is simply rewound to index 0.
                        if (rb.readEnd == rb.readStart) {
                            rb.readStart = 0;
                            rb.filled = 0;
                        } else {
                            // The buffer grows only when reclaiming the chars before readEnd would
                            // still leave fewer than chunkSize free. For length 8, chunkSize 4,
                            // readStart 8 and readEnd 1, only 1 slot can be freed, so a 16-char
                            // buffer (capped at maxBufferSize) receives the 7 pending chars.
                            if (rb.buffer.length - rb.readStart + rb.readEnd < minChars) {
                                // A field longer than the largest allowed buffer cannot be held,
                                // so parsing fails instead of growing further.
                                if (rb.maxBufferSize == rb.buffer.length) {
                                    throw new GeometryException(
                                            ErrorMessages.bufferTooSmallMessage(rb.maxBufferSize));
                                }
                                char[] newBuf = new char[Math.min(rb.maxBufferSize, rb.buffer.length * 2)];
                                System.arraycopy(rb.buffer, rb.readEnd, newBuf, 0, rb.readStart - rb.readEnd);
                                rb.buffer = newBuf;
                            } else {
                                // Otherwise the pending field slides to index 0 in the same array.
                                System.arraycopy(rb.buffer, rb.readEnd, rb.buffer, 0, rb.readStart - rb.readEnd);
                            }
                            // Both positions shift down by readEnd so they keep pointing at the
                            // same chars, and readEnd itself becomes 0.
                            rb.filled -= rb.readEnd;
                            rb.readStart -= rb.readEnd;
                        }
                        rb.readEnd = 0;
                    }
                    int charsRead;
                    try {
                        // A read may return fewer than chunkSize chars; only -1 or a missing
                        // reader counts as end of input.
                        charsRead = reader.read(rb.buffer, rb.readStart, minChars);
                    } catch (IOException e) {
                        // passes through undeclared; CsvReader.readNext recognises and wraps it
                        throw BufferedCharReader.sneakyThrow(e);
                    }
                    if (charsRead != -1) {
                        rb.readStart += charsRead;
                        success = true;
                    }
                }

                // At end of input the record in progress is finished from the saved state, and eof
                // makes the next call return false.
                if (!success) {
                    eof = true;
                    // The chars from readEnd to filled form the last field; for input a,b with no
                    // final newline this emits b.
                    if (rb.readEnd < rb.filled) {
                        emitField(rb.buffer, rb.readEnd, rb.filled, state, quoteChar);
                        return true;
                    }
                    // With nothing pending and no trailing separator or comment there is no
                    // further record.
                    if ((state & AFTER_SEPARATOR) == 0 && (state & COMMENT) == 0) {
                        return false;
                    }
                    // A trailing separator, as in a, at end of input, still yields an empty last
                    // field, and a bare comment char yields an empty comment.
                    emitField(rb.buffer, 0, 0, state, quoteChar);
                    return true;
                }
            }

            // Scanning works on locals and writes pos, fieldStart and state back after the loop,
            // so a record split across reads resumes exactly where it stopped.
            char[] buf = rb.buffer;
            int limit = rb.readStart;
            int pos = rb.filled;
            int fieldStart = rb.readEnd;
            int currentState = this.state;
            char quote = quoteChar;
            boolean recordEnded = false;

            // Each inner loop handles one mode and breaks out when the mode changes, so the outer
            // loop dispatches again on the new currentState.
            while (!recordEnded && pos < limit) {
                if ((currentState & INSIDE_QUOTES) != 0) {
                    // inside a quoted field only the quote character ends it; line breaks are counted
                    while (pos < limit) {
                        char ch = buf[pos++];
                        if (ch == quote) {
                            // Clearing INSIDE_QUOTES leaves QUOTED set, so the next char is
                            // checked either as a doubled quote or as what follows a closed field.
                            currentState &= ~INSIDE_QUOTES;
                            break;
                        } else if (ch == '\r') {
                            currentState |= LAST_CHAR_CR;
                            lineCount++;
                        } else if (ch == '\n') {
                            if ((currentState & LAST_CHAR_CR) == 0) lineCount++;
                            else currentState &= ~LAST_CHAR_CR;
                        } else {
                            // Plain chars are skipped in bulk, stopping before any char this loop
                            // must inspect.
                            while (pos < limit) {
                                char cc = buf[pos];
                                if (cc == quote || cc == '\n' || cc == '\r') break;
                                pos++;
                            }
                        }
                    }
                } else if ((currentState & COMMENT) != 0) {
                    // The comment runs to the next CR or LF. A CR leaves LAST_CHAR_CR set, so the
                    // LF of a CRLF is skipped at the start of the next record.
                    while (pos < limit) {
                        char ch = buf[pos++];
                        if (ch == '\r') {
                            emitField(buf, fieldStart, pos - 1, currentState, quote);
                            this.state = LAST_CHAR_CR;
                            fieldStart = pos;
                            recordEnded = true;
                            break;
                        } else if (ch == '\n') {
                            emitField(buf, fieldStart, pos - 1, currentState, quote);
                            this.state = NORMAL;
                            fieldStart = pos;
                            recordEnded = true;
                            break;
                        }
                    }
                } else {
                    while (pos < limit) {
                        char ch = buf[pos++];
                        // Each separator emits the field before it, even when that field is empty,
                        // and starts a new one.
                        if (ch == fieldSeparator) {
                            emitField(buf, fieldStart, pos - 1, currentState, quote);
                            atStart = false;
                            fieldStart = pos;
                            currentState = AFTER_SEPARATOR;
                        } else if (ch == '\r') {
                            // A line break at the very start of a record with no chars marks an
                            // empty record instead of emitting one empty field. After a separator
                            // atStart is false, so a line holding just a comma still emits two
                            // empty fields.
                            if (atStart && pos - 1 == fieldStart) fieldHandler.markEmptyRecord();
                            else emitField(buf, fieldStart, pos - 1, currentState, quote);
                            this.state = LAST_CHAR_CR;
                            fieldStart = pos;
                            recordEnded = true;
                            break;
                        } else if (ch == '\n') {
                            // An LF right after a record-ending CR belongs to that CR, so it is
                            // skipped and the record starts after it; otherwise every CRLF line
                            // would be followed by an empty record.
                            if ((currentState & LAST_CHAR_CR) != 0) {
                                // second half of a CRLF line break
                                fieldStart = pos;
                                currentState = NORMAL;
                            } else {
                                if (atStart && pos - 1 == fieldStart) fieldHandler.markEmptyRecord();
                                else emitField(buf, fieldStart, pos - 1, currentState, quote);
                                this.state = NORMAL;
                                fieldStart = pos;
                                recordEnded = true;
                                break;
                            }
                        } else if (quoteMode != 1 && ch == commentChar &&
                                (currentState == NORMAL || currentState == LAST_CHAR_CR)) {
                            // A comment char is recognised only as a record's first char, while
                            // currentState is NORMAL or LAST_CHAR_CR, and never when quoteMode is
                            // 1; fieldStart moves past it.
                            fieldStart = pos;
                            currentState = COMMENT;
                            break;
                        } else if (ch == quote && (currentState & DATA_COLUMN) == 0) {
                            // A quote opens a quoted field only before any data in the column.
                            // Right after a closed quoted field it reopens that field, which is
                            // how a doubled quote as in "a""b" is read through.
                            currentState = QUOTED | INSIDE_QUOTES;
                            break;
                        } else if ((currentState & QUOTED) != 0) {
                            // Any other char straight after a closing quote, as in "a"b, is an
                            // error.
                            throw new GeometryException(ErrorMessages.unexpectedCharAfterQuoteMessage(ch, (int) ch));
                        } else {
                            // Unquoted data runs to the next separator or line break, and quotes
                            // inside it stay literal because DATA_COLUMN blocks a new quoted
                            // field.
                            while (pos < limit) {
                                char cc = buf[pos];
                                if (cc == fieldSeparator || cc == '\n' || cc == '\r') break;
                                pos++;
                            }
                            currentState = DATA_COLUMN;
                        }
                    }
                }
            }

            if (!recordEnded) {
                // buffer exhausted in the middle of a record: keep the state for the next read
                this.state = currentState;
            }
            // filled records how far this read was scanned and readEnd where the unfinished field
            // begins; the refill logic above preserves both.
            rb.filled = pos;
            rb.readEnd = fieldStart;
            continueRead = !recordEnded;
        } while (continueRead);

        return true;
    }

    @Override
    public final long getRecordNumber() {
        return recordNumber;
    }

}
