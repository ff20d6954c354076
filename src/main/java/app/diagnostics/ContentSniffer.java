/*
 * Guesses a MIME type for content behind a Uri from up to 64 KiB of its leading bytes, and opens a
 * stream as a Reader whose charset follows a byte-order mark. sniffMimeType reads the head once,
 * then tries a series of checks in order: a marker search in the first 1024 bytes for PDF, a
 * bounds-only bitmap decode that reopens the Uri, office container checks, and a printable-text
 * test. The first match wins. Read failures are logged and yield null.
 */
package app.diagnostics;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;

public final class ContentSniffer {
    /**
     * Single shared instance that the static entry points use to reach the private helpers.
     */
    public static final ContentSniffer INSTANCE = new ContentSniffer();

    private ContentSniffer() {
    }

    // Offset of the first match of pattern within the first limit bytes of data, or -1.
    private final int indexOf(byte[] data, byte[] pattern, int limit) {
        // lastStart is the last offset at which the pattern still fits inside the window. For
        // example, with 10 bytes of data, a limit of 1024 and a 4-byte pattern it is 6, so offsets
        // 0 to 6 are tried.
        int lastStart = Math.min(data.length, limit) - pattern.length;
        if (lastStart < 0) {
            return -1;
        }
        int start = 0;
        outer:
        while (true) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[start + k] != pattern[k]) {
                    // On a mismatch the scan moves one byte forward; once the last possible offset
                    // has failed, there is no match.
                    if (start != lastStart) {
                        start++;
                        continue outer;
                    }
                    return -1;
                }
            }
            return start;
        }
    }

    private final boolean startsWith(byte[] data, byte[] prefix) {
        // Data shorter than the prefix can never match, and this check also keeps the indexed loop
        // inside the bounds of data.
        if (data.length >= prefix.length) {
            Iterable iterable = ArraysKt.getIndices(prefix);
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                Iterator iterator = iterable.iterator();
                while (iterator.hasNext()) {
                    int i = ((IntIterator) iterator).nextInt();
                    if (data[i] != prefix[i]) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private final boolean canDecodeImage(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image dimensions are decoded, so no pixel memory is allocated for the
            // check.
            options.inJustDecodeBounds = true;
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                try {
                    BitmapFactory.decodeStream(inputStream, null, options);
                } catch (Throwable th2) {
                    try {
                        throw th2;
                    } catch (Throwable th3) {
                        // closeFinally closes the stream, attaching any close failure to the
                        // original throwable, before it is rethrown.
                        CloseableKt.closeFinally(inputStream, th2);
                        throw th3;
                    }
                }
                CloseableKt.closeFinally(inputStream, null);
            }
            // The content counts as an image only when both decoded dimensions are positive; any
            // exception, including a failure to open the Uri, gives false.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    private final boolean isPrintableText(byte[] head) {
        if (head.length >= 2) {
            byte first = head[0];
            byte second = head[1];
            // A leading FF FE or FE FF byte-order mark counts as text without scanning, because
            // UTF-16 text contains zero bytes that would fail the scan below.
            if ((first == -1 && second == -2) || (first == -2 && second == -1)) {
                return true;
            }
        }
        int controlCount = 0;
        for (byte b : head) {
            int value = b & 255;
            // Any zero byte marks the data as binary at once.
            if (value == 0) {
                return false;
            }
            // Tab, line feed, carriage return, form feed and escape are allowed; every other byte
            // below 32 is counted.
            if (value < 32 && value != 9 && value != 10 && value != 13 && value != 12 && value != 27) {
                controlCount++;
            }
        }
        // At most 1% of the bytes may be control bytes: 500 bytes allow 5 and fail at 6.
        return controlCount * 100 <= head.length;
    }

    private final String detectOfficeType(byte[] head) {
        if (startsWith(head, new byte[]{})) {
            // The names are matched as UTF-16LE byte sequences through matchesAscii; if neither
            // workbook name is found, PowerPoint is tried next and Word is the default.
            if (matchesAscii(head, "Workbook") || matchesAscii(head, "Book")) {
                return "application/msexcel";
            }
            if (matchesAscii(head, "PowerPoint Document")) {
                return "application/mspowerpoint";
            }
            return "application/msword";
        }
        if (startsWith(head, new byte[]{})) {
            byte[] bytes = "word/".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // Searches the whole head, which can be up to 64 KiB, not just its start.
            if (indexOf(head, bytes, head.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
            byte[] bytes2 = "".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            if (indexOf(head, bytes2, head.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            byte[] bytes3 = "".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes3, "getBytes(...)");
            if (indexOf(head, bytes3, head.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            return null;
        }
        return null;
    }

    private static final boolean matchesAscii(byte[] head, String text) {
        // Encodes the text as UTF-16LE, so "Book" becomes 8 bytes with a zero after each letter,
        // and then searches the whole head.
        byte[] bytes = text.getBytes(Charsets.UTF_16LE);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return INSTANCE.indexOf(head, bytes, head.length) >= 0;
    }

    public static final String sniffMimeType(Context context, Uri uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        // head stays null if the resolver returns no stream or if reading fails.
        byte[] head = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                byte[] headBytes;
                try {
                    headBytes = INSTANCE.readHeadBytes(inputStream);
                } catch (Throwable th2) {
                    try {
                        throw th2;
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(inputStream, th2);
                        throw th3;
                    }
                }
                // The stream is closed on the success path too, before the bytes are used.
                CloseableKt.closeFinally(inputStream, null);
                head = headBytes;
            }
        } catch (Exception e) {
            // Only Exceptions are caught and logged; Errors still propagate to the caller.
            AppLog.t("ContentSniffer", "cannot read", e);
        }
        // Unreadable or empty content gives null without running any detector.
        if (head == null || head.length == 0) {
            return null;
        }
        ContentSniffer sniffer = INSTANCE;
        byte[] bytes = "".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // Detector order matters: the PDF marker is sought only in the first 1024 bytes, the image
        // check reopens the Uri, and the office checks run only when neither of the first two
        // matched.
        String mimeType = sniffer.indexOf(head, bytes, 1024) >= 0 ? "application/pdf" : sniffer.canDecodeImage(context, uri) ? "image/*" : sniffer.detectOfficeType(head);
        if (mimeType == null) {
            // The text test is the last resort, reached only when every format check above
            // returned nothing.
            mimeType = sniffer.isPrintableText(head) ? "text/plain" : null;
        }
        AppLog.info("ContentSniffer", "sniffed " + head.length + " bytes: " + (mimeType == null ? "not printable" : mimeType));
        return mimeType;
    }

    private final byte[] readHeadBytes(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[65536];
        int total = 0;
        while (total < 65536) {
            // A single read may return fewer bytes than requested, so the loop keeps filling until
            // end of stream or the 65536-byte cap is reached.
            int read = inputStream.read(buffer, total, 65536 - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        // Trims the buffer to the bytes actually read, so a 1000-byte file yields a 1000-byte
        // array.
        byte[] head = Arrays.copyOf(buffer, total);
        Intrinsics.checkNotNullExpressionValue(head, "copyOf(...)");
        return head;
    }

    public static final Reader openBomReader(InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        // The mark lets reset return to the first byte after the BOM bytes have been peeked at.
        bufferedInputStream.mark(4);
        byte[] buffer = new byte[3];
        // A read of -1 at end of stream is clamped to 0, giving an empty array that falls through
        // to UTF-8 with nothing skipped.
        byte[] bom = Arrays.copyOf(buffer, RangesKt.coerceAtLeast(bufferedInputStream.read(buffer), 0));
        Intrinsics.checkNotNullExpressionValue(bom, "copyOf(...)");
        bufferedInputStream.reset();
        // EF BB BF selects UTF-8 and skips 3 bytes, FF FE selects UTF-16LE and skips 2, and FE FF
        // selects UTF-16BE and skips 2; anything else is read as UTF-8 from the start.
        Pair charsetAndSkip = bom.length >= 3 && bom[0] == -17 && bom[1] == -69 && bom[2] == -65 ? TuplesKt.to(Charsets.UTF_8, 3L) : (bom.length < 2 || bom[0] != -1 || bom[1] != -2) ? (bom.length < 2 || bom[0] != -2 || bom[1] != -1) ? TuplesKt.to(Charsets.UTF_8, 0L) : TuplesKt.to(Charsets.UTF_16BE, 2L) : TuplesKt.to(Charsets.UTF_16LE, 2L);
        Charset charset = (Charset) charsetAndSkip.component1();
        long skip = ((Number) charsetAndSkip.component2()).longValue();
        // Skipping the BOM keeps it from appearing as a leading character in the text the reader
        // returns.
        bufferedInputStream.skip(skip);
        return new InputStreamReader(bufferedInputStream, charset);
    }
}
