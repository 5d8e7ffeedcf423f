/*
 * With only one constant, every record written ends with the same terminator.
 */
package csv.write;

/**
 * Line ending that CsvWriter writes after each record. CRLF is "\r\n".
 */
public enum LineTerminator {
    CRLF
}
