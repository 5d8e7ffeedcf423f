/*
 * NOP is a single shared anonymous instance whose body is empty.
 */
package csv.parse;

/**
 * Processes field values before they are stored in a record. NOP leaves every field unchanged.
 */
public interface FieldProcessor {

    FieldProcessor NOP = new FieldProcessor() {
    };
}
