/*
 * Parses CSV text with a reader from CsvReader.defaultBuilder under a chosen comment strategy. The
 * checks cover quoted commas, doubled quotes, embedded newlines, CRLF endings, blank lines and
 * lines starting with #.
 */
package csv.parse

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.BufferedReader
import java.io.StringReader

class CsvReaderTest {
    private fun read(text: String, commentStrategy: Int): List<CsvRecord> {
        val builder = CsvReader.defaultBuilder()
        builder.commentStrategy = commentStrategy
        return builder.createReader(BufferedReader(StringReader(text))).toList()
    }

    @Test
    fun quotedFieldsAndSkippedComments() {
        // With strategy 2, neither the # line nor the blank line yields a row, so only two records
        // come back.
        val rows = read("# station list\nP1,\"a, b\",\"say \"\"hi\"\"\"\r\n\n\"P2\",\"two\nlines\",3\n", 2)
        assertEquals(2, rows.size)
        assertArrayEquals(arrayOf("P1", "a, b", "say \"hi\""), rows[0].fields)
        assertArrayEquals(arrayOf("P2", "two\nlines", "3"), rows[1].fields)
    }

    @Test
    fun commentLinesAreDataByDefaultAndReadWhenAsked() {
        // With strategy 1, a # line is parsed as ordinary fields.
        assertArrayEquals(arrayOf("#x", "1"), read("#x,1\n", 1)[0].fields)
        val read = read("#note\nA,1\n", 3)
        // Strategy 3 keeps the # line as a record flagged comment, so the data row comes second.
        assertEquals(true, read[0].comment)
        assertArrayEquals(arrayOf("A", "1"), read[1].fields)
    }
}
