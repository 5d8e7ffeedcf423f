/*
 * Supplies the toString helpers: newJoiner sets the layout, and each without method appends one
 * fixed false setting and returns the same joiner so calls can be nested. wrapIoException pairs an
 * IOException with a context message in an UncheckedIOException, which CsvReader.readNext throws.
 */
package csv.parse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.StringJoiner;

/**
 * Helper methods for the reader classes, mostly for their {@code toString()} methods.
 */
public abstract class ToStringHelpers {

  public static UncheckedIOException wrapIoException(IOException e, String message) {
    return new UncheckedIOException(message, e);
  }

  public static StringJoiner newJoiner(String instanceName) {
    // The caller supplies the opening bracket; e.g. newJoiner("X[") with adds a=1 and b=2 gives
    // X[a=1, b=2].
    return new StringJoiner(", ", instanceName, "]");
  }

  public static StringJoiner withoutExtraFields(StringJoiner joiner) {
    return joiner.add("allowExtraFields=" + false);
  }

  public static void ensureInitialized() {
  }

  public static StringJoiner withoutMissingFields(StringJoiner joiner) {
    return joiner.add("allowMissingFields=" + false);
  }

  public static void ensureReady() {
  }

  public static StringJoiner withoutExtraCharsAfterQuote(StringJoiner joiner) {
    return joiner.add("allowExtraCharsAfterClosingQuote=" + false);
  }

  public static StringJoiner withoutTrimming(StringJoiner joiner) {
    return joiner.add("trimWhitespacesAroundQuotes=" + false);
  }

  public static StringJoiner withoutBomDetection(StringJoiner joiner) {
    return joiner.add("detectBomHeader=" + false);
  }

}
