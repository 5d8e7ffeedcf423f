/*
 * Builds the parser's error texts by filling fixed templates with String.formatted. Each method
 * takes its arguments as one Object array whose order must match the placeholders, and the %d and
 * %x slots need integral values or formatting throws IllegalFormatConversionException.
 */
package csv.parse;

/**
 * Error messages.
 */
public abstract class ErrorMessages {

    /**
     * Arguments: field index, record starting line, size limit.
     */
    public static String fieldTooLargeMessage(Object[] args) {
        return "Field at index %d in record starting at line %d exceeds the max field size of %d characters".formatted((Object[])args);
    }

    /**
     * Arguments: record starting line, maximum field count.
     */
    public static String tooManyFieldsMessage(Object[] args) {
        return "Record starting at line %d has surpassed the maximum limit of %d fields".formatted((Object[])args);
    }

    public static String recordTooLargeMessage(Object[] args) {
        return "Field at index %d in record starting at line %d exceeds the max record size of %d characters".formatted((Object[])args);
    }

    /**
     * Argument: the record number, as CsvReader.errorContext passes it.
     */
    public static String readExceptionMessage(Object[] args) {
        return "Exception when reading record that started in line %d".formatted((Object[])args);
    }

    /**
     * Arguments: record number, this record's field count, the first record's field count.
     */
    public static String fieldCountMismatchMessage(Object[] args) {
        return "Record %d has %d fields, but first record had %d fields".formatted((Object[])args);
    }

    /**
     * Callers pass a single Object array, which becomes the varargs array directly.
     */
    public static String controlCharsMessage(Object... args) {
        return "Control characters must differ (fieldSeparator=%s, quoteCharacter=%s)".formatted((Object[])args);
    }

    public static String controlCharsWithCommentMessage(Object... args) {
        return "Control characters must differ (fieldSeparator=%s, quoteCharacter=%s, commentCharacter=%s)".formatted((Object[])args);
    }

    /**
     * Argument: the maximum field buffer size.
     */
    public static String bufferTooSmallMessage(Object... args) {
        return "The maximum buffer size of %d is insufficient to read the data of a single field. This issue typically arises when a quotation begins but does not conclude within the confines of this buffer's maximum limit. ".formatted((Object[])args);
    }

    /**
     * The same value is given twice: %c prints the character and %x its code, so RelaxedParser
     * passes the int char code for both.
     */
    public static String unexpectedCharAfterQuoteMessage(Object... args) {
        return "Unexpected character after closing quote: '%c' (0x%x)".formatted((Object[])args);
    }
}
