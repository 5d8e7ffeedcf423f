/*
 * Holds the settings for a CSV reader and turns them into a CsvReader over a BufferedReader.
 * createReader makes a single ParserState that the chosen RecordReader writes and the CsvReader
 * reads back, so the two must share it. The separator is always a comma and the quote a double
 * quote; only comment handling, empty-line skipping and buffer size can be set.
 */
package csv.parse;

import java.io.BufferedReader;

/**
 * Builder for creating a new {@link CsvReader} instance.
 */
public final class CsvReaderBuilder {

    /**
     * Passed to the parser as its field buffer limit; defaultBuilder sets 16777216.
     */
    public int maxBufferSize;
    /**
     * Same codes as CommentStrategy: 1 NONE, 2 SKIP, 3 READ.
     */
    public int commentStrategy;
    public char commentCharacter;
    public boolean skipEmptyLines;

    public CsvReaderBuilder() {
    }

    /**
     * Creates a {@link CsvReader} with the current configuration.
     *
     * @param reader the reader which provides the data to be read.
     * @return a new {@link CsvReader} instance.
     */
    public CsvReader createReader(final BufferedReader reader) {
        // A fresh state per reader; the parser fills it on each parse and CsvReader copies fields
        // out of it.
        final ParserState state = new ParserState();
        final RecordReader recordReader;
        // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent
        // property or any other value selects CsvParser.
        final boolean relaxed = Boolean.parseBoolean(System.getProperty("de.siegmar.fastcsv.relaxed", "false"));
        if (!relaxed) {
            recordReader =
                new CsvParser(",".charAt(0), commentStrategy, commentCharacter, state,
                    maxBufferSize, reader);
        } 
        else {
            recordReader = new RelaxedParser(commentStrategy, commentCharacter, state,
                maxBufferSize, reader);
        }

        // commentStrategy goes to both parser and reader: the parser decides what counts as a
        // comment line, the reader whether to drop it.
        return new CsvReader(recordReader, state, commentStrategy, skipEmptyLines);
    }
    
    

    @Override
    public String toString() {
        ToStringHelpers.ensureInitialized();
        final var instanceName = CsvReaderBuilder.class.getSimpleName();
        // The wrappers add the fixed false settings after skipEmptyLines, and maxBufferSize is
        // appended last.
        return ToStringHelpers.withoutBomDetection(
                ToStringHelpers.withoutTrimming(
                        ToStringHelpers.withoutExtraCharsAfterQuote(
                                ToStringHelpers.withoutMissingFields(
                                        ToStringHelpers.withoutExtraFields(
                                                ToStringHelpers.newJoiner(instanceName + "[")
                                                        .add("fieldSeparator=" + ",")
                                                        .add("quoteCharacter=" + '"')
                                                        .add("commentStrategy=" + CommentStrategy.commentStrategyName(commentStrategy))
                                                        .add("commentCharacter=" + commentCharacter)
                                                        .add("skipEmptyLines=" + skipEmptyLines))))))
                .add("maxBufferSize=" + maxBufferSize)
                .toString();
    }
}
