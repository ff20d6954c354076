/*
 * Feeds byte arrays to ContentSniffer.openBomReader and reads back the first line. The marks for
 * UTF-16LE, UTF-16BE and UTF-8 must choose the charset and be dropped, and unmarked bytes must
 * decode as UTF-8.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.junit.Test;

/** A text file opened for preview is read in the charset its byte order mark names, without the mark. */
public class ContentSnifferTest {

    private static String read(byte[] bytes) throws IOException {
        // Only the first line is read, so each input is kept free of line breaks.
        Reader reader = ContentSniffer.openBomReader(new ByteArrayInputStream(bytes));
        return new BufferedReader(reader).readLine();
    }

    @Test
    public void textPreview_readsUtf16AndUtf8ByTheirMarks() throws IOException {
        // UTF-16LE: FF FE, then "Hi" as 48 00 69 00.
        assertEquals("Hi", read(new byte[]{(byte) 0xFF, (byte) 0xFE, 'H', 0, 'i', 0}));
        // UTF-16BE: FE FF, then 00 48 00 69.
        assertEquals("Hi", read(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'H', 0, 'i'}));
        // UTF-8 mark EF BB BF is skipped; "\u00e9" is C3 A9.
        assertEquals("\u00e9t\u00e9", read(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3, (byte) 0xA9, 't', (byte) 0xC3, (byte) 0xA9}));
        // No mark: UTF-8 from the first byte.
        assertEquals("plain", read("plain".getBytes("UTF-8")));
    }
}
