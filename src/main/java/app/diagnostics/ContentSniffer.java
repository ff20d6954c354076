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
    public static final ContentSniffer INSTANCE = new ContentSniffer();

    private ContentSniffer() {
    }

    // Offset of the first match of bArr2 within the first i bytes of bArr, or -1.
    private final int indexOf(byte[] bArr, byte[] bArr2, int i) {
        int length = Math.min(bArr.length, i) - bArr2.length;
        if (length < 0) {
            return -1;
        }
        int i2 = 0;
        outer:
        while (true) {
            for (int i3 = 0; i3 < bArr2.length; i3++) {
                if (bArr[i2 + i3] != bArr2[i3]) {
                    if (i2 != length) {
                        i2++;
                        continue outer;
                    }
                    return -1;
                }
            }
            return i2;
        }
    }

    private final boolean startsWith(byte[] bArr, byte[] bArr2) {
        if (bArr.length >= bArr2.length) {
            Iterable iterable = ArraysKt.getIndices(bArr2);
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                Iterator iterator = iterable.iterator();
                while (iterator.hasNext()) {
                    int i = ((IntIterator) iterator).nextInt();
                    if (bArr[i] != bArr2[i]) {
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
            options.inJustDecodeBounds = true;
            InputStream inputStreamOpenInputStream = context.getContentResolver().openInputStream(uri);
            if (inputStreamOpenInputStream != null) {
                InputStream inputStream = inputStreamOpenInputStream;
                try {
                    InputStream inputStream2 = inputStream;
                    BitmapFactory.decodeStream(inputStream2, null, options);
                } catch (Throwable th2) {
                    try {
                        throw th2;
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(inputStream, th2);
                        throw th3;
                    }
                }
                CloseableKt.closeFinally(inputStream, null);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    private final boolean isPrintableText(byte[] bArr) {
        if (bArr.length >= 2) {
            byte b = bArr[0];
            byte b2 = bArr[1];
            if ((b == -1 && b2 == -2) || (b == -2 && b2 == -1)) {
                return true;
            }
        }
        int i = 0;
        for (byte b3 : bArr) {
            int i2 = b3 & 255;
            if (i2 == 0) {
                return false;
            }
            if (i2 < 32 && i2 != 9 && i2 != 10 && i2 != 13 && i2 != 12 && i2 != 27) {
                i++;
            }
        }
        return i * 100 <= bArr.length;
    }

    private final String detectOfficeType(byte[] bArr) {
        if (startsWith(bArr, new byte[]{})) {
            if (matchesAscii(bArr, "Workbook") || matchesAscii(bArr, "Book")) {
                return "application/msexcel";
            }
            if (matchesAscii(bArr, "PowerPoint Document")) {
                return "application/mspowerpoint";
            }
            return "application/msword";
        }
        if (startsWith(bArr, new byte[]{})) {
            byte[] bytes = "word/".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            if (indexOf(bArr, bytes, bArr.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
            byte[] bytes2 = "".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            if (indexOf(bArr, bytes2, bArr.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            byte[] bytes3 = "".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes3, "getBytes(...)");
            if (indexOf(bArr, bytes3, bArr.length) >= 0) {
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
            return null;
        }
        return null;
    }

    private static final boolean matchesAscii(byte[] bArr, String str) {
        ContentSniffer contentSniffer = INSTANCE;
        byte[] bytes = str.getBytes(Charsets.UTF_16LE);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return contentSniffer.indexOf(bArr, bytes, bArr.length) >= 0;
    }

    public static final String sniffMimeType(Context context, Uri uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        byte[] bArrCopyOf = null;
        try {
            InputStream inputStreamOpenInputStream = context.getContentResolver().openInputStream(uri);
            if (inputStreamOpenInputStream != null) {
                InputStream inputStream = inputStreamOpenInputStream;
                byte[] headBytes;
                try {
                    InputStream inputStream2 = inputStream;
                    ContentSniffer contentSniffer = INSTANCE;
                    headBytes = contentSniffer.readHeadBytes(inputStream2);
                } catch (Throwable th2) {
                    try {
                        throw th2;
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(inputStream, th2);
                        throw th3;
                    }
                }
                CloseableKt.closeFinally(inputStream, null);
                bArrCopyOf = headBytes;
            }
        } catch (Exception e) {
            AppLog.t("ContentSniffer", "cannot read", e);
        }
        if (bArrCopyOf == null || bArrCopyOf.length == 0) {
            return null;
        }
        ContentSniffer contentSniffer2 = INSTANCE;
        byte[] bytes = "".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        String strDetectOfficeType = contentSniffer2.indexOf(bArrCopyOf, bytes, 1024) >= 0 ? "application/pdf" : contentSniffer2.canDecodeImage(context, uri) ? "image/*" : contentSniffer2.detectOfficeType(bArrCopyOf);
        if (strDetectOfficeType == null) {
            strDetectOfficeType = contentSniffer2.isPrintableText(bArrCopyOf) ? "text/plain" : null;
        }
        AppLog.info("ContentSniffer", "sniffed " + bArrCopyOf.length + " bytes: " + (strDetectOfficeType == null ? "not printable" : strDetectOfficeType));
        return strDetectOfficeType;
    }

    private final byte[] readHeadBytes(InputStream inputStream) throws IOException {
        byte[] bArr = new byte[65536];
        int i = 0;
        while (i < 65536) {
            int i2 = inputStream.read(bArr, i, 65536 - i);
            if (i2 < 0) {
                break;
            }
            i += i2;
        }
        byte[] bArrCopyOf = Arrays.copyOf(bArr, i);
        Intrinsics.checkNotNullExpressionValue(bArrCopyOf, "copyOf(...)");
        return bArrCopyOf;
    }

    public static final Reader openBomReader(InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        bufferedInputStream.mark(4);
        byte[] bArr = new byte[3];
        byte[] bArrCopyOf = Arrays.copyOf(bArr, RangesKt.coerceAtLeast(bufferedInputStream.read(bArr), 0));
        Intrinsics.checkNotNullExpressionValue(bArrCopyOf, "copyOf(...)");
        bufferedInputStream.reset();
        Pair labelPairTo = bArrCopyOf.length >= 3 && bArrCopyOf[0] == -17 && bArrCopyOf[1] == -69 && bArrCopyOf[2] == -65 ? TuplesKt.to(Charsets.UTF_8, 3L) : (bArrCopyOf.length < 2 || bArrCopyOf[0] != -1 || bArrCopyOf[1] != -2) ? (bArrCopyOf.length < 2 || bArrCopyOf[0] != -2 || bArrCopyOf[1] != -1) ? TuplesKt.to(Charsets.UTF_8, 0L) : TuplesKt.to(Charsets.UTF_16BE, 2L) : TuplesKt.to(Charsets.UTF_16LE, 2L);
        Charset charset2 = (Charset) labelPairTo.component1();
        long jLongValue2 = ((Number) labelPairTo.component2()).longValue();
        bufferedInputStream.skip(jLongValue2);
        return new InputStreamReader(bufferedInputStream, charset2);
    }
}
