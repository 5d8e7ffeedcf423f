/*
 * Writes CSV fields to a sink with a fixed dialect: comma separator, double-quote quoting, '#' as
 * comment character and a CRLF line delimiter. writeField puts a separator before every field
 * except index 0 and writes nothing for a null or empty value. It quotes a value only when it
 * holds a quote, comma, CR or LF, or when it is the first field and starts with '#'. Quotes inside
 * a quoted value are doubled, and close and flush forward to the wrapped writer.
 */
package csv.write;

import app.context.ProjectHelper;
import app.geo.GeoUtils;
import csv.parse.ErrorMessages;
import csv.parse.ToStringHelpers;

import java.io.Closeable;
import java.io.FilterWriter;
import java.io.Flushable;
import java.io.IOException;
import java.util.StringJoiner;

public final class CsvWriter implements Closeable, Flushable {

  public final FilterWriter writer;
  public final char fieldSeparator;
  public final char quoteChar;
  public final char commentChar;
  public final QuoteMode quoteStrategy;
  public final char[] lineDelimiter;
  public int fieldIndex = 1;
  public final LineTerminator lineTerminator;

  public CsvWriter(CsvSink writer) {
    LineTerminator lineTerminator = LineTerminator.CRLF;
    boolean valid = !GeoUtils.hasDuplicateChars(',', '"', '#');
    ProjectHelper.checkArgument(ErrorMessages.controlCharsWithCommentMessage(',', '"', '#'), valid);
    // The sink is cast to FilterWriter, so any CsvSink that is not one, unlike BufferedCsvWriter,
    // fails here with ClassCastException.
    this.writer = (FilterWriter) writer;
    this.fieldSeparator = ',';
    this.quoteChar = '"';
    this.commentChar = '#';
    this.quoteStrategy = QuoteMode.REQUIRED;
    this.lineTerminator = lineTerminator;
    this.lineDelimiter = "\r\n".toCharArray();
  }

  public final void writeField(int index, String value) throws IOException {
    char fieldSeparator = this.fieldSeparator;
    CsvSink writer = (CsvSink) this.writer;

    // --- Separator zwischen Feldern ---
    if (index > 0) {
      // The char widens to write(int), so exactly one separator char is written.
      writer.write(fieldSeparator);
    }

    QuoteMode mode = this.quoteStrategy;

    // --- Null- oder Leerwert: nichts schreiben ---
    if (value == null) {
      mode.getClass(); // kein Null-Token
      return;
    }

    int len = value.length();
    if (len == 0) {
      mode.getClass(); // kein Leerstring-Token
      return;
    }

    char quote = this.quoteChar;
    boolean needquotes = false;

    // --- Quoting notwendig (speziell für comment char am Anfang) ---
    if (index == 0 && value.charAt(0) == commentChar) {
      // A leading '#' in the first field is quoted so that a reader does not take the record as a
      // comment; later fields are unaffected.
      needquotes = true;

    } else if (len <= 20) {
      // Manuelle Scan-Schleife bei kurzen Strings
      todo:for (int i = 0; i < len; i++) {
        char c = value.charAt(i);
        if (c == quote || c == fieldSeparator || c == '\n' || c == '\r') {
          needquotes = true;
          break todo;
        }
      }
    } else {
      // indexOf bei längeren Werten
      needquotes = value.indexOf(quote) != -1
              || value.indexOf(fieldSeparator) != -1
              || value.indexOf('\n') != -1
              || value.indexOf('\r') != -1;
    }

    // --- Eröffnendes Anführungszeichen ---
    boolean startQuote;
    if (!needquotes) {
      mode.getClass(); // kein Quoting nötig
      startQuote = false;
    } else {
      startQuote = true;
    }

    if (startQuote) {
      writer.write(quote);
    }

    // --- Escapes mit Quote-Duplikation falls nötig ---
    if (!needquotes) {
      // Direkt schreiben in einem Rutsch
      writer.write(value, 0, len);
    } else {
      int start = 0;
      int offset = value.indexOf(quote, start);
      while (offset != -1) {
        // Each slice ends with the quote it found, and the next write doubles it. For a"b the
        // writes are a", then ", then b, which inside the outer quotes gives "a""b".
        writer.write(value, start, offset - start + 1);
        writer.write(quote);
        start = offset + 1;
        offset = value.indexOf(quote, start);
      }
      writer.write(value, start, value.length() - start);
    }

    // --- Schließendes Anführungszeichen ---
    if (startQuote) {
      writer.write(quote);
    }
  }

  @Override
  public void close() throws IOException {
    this.writer.close();
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  @Override
  public String toString() {
    ToStringHelpers.ensureInitialized();
    StringJoiner sj = ToStringHelpers.newJoiner(CsvWriter.class.getSimpleName() + "[");
    sj.add("fieldSeparator=" + this.fieldSeparator);
    sj.add("quoteCharacter=" + this.quoteChar);
    sj.add("commentCharacter=" + this.commentChar);
    sj.add("quoteStrategy=" + this.quoteStrategy);
    sj.add("lineDelimiter='" + this.lineTerminator + "'");
    return sj.toString();
  }
}
