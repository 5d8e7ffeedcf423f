/*
 * With REQUIRED as the only constant, no mode quotes every field.
 */
package csv.write;

/**
 * When CsvWriter encloses a field in quotes. REQUIRED quotes only fields that contain the
 * separator, the quote character or a line break, or that start with the comment character.
 */
public enum QuoteMode {
    REQUIRED
}
