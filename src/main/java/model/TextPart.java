/*
 * Turns one text PDU part into a String. getText prefers bytes held in the part; otherwise it
 * reads them through readData from the part's data URI, then picks the charset. readData uses
 * ModelConfig's stored context, so that context must be set before getText reaches it.
 */
package model;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduPart;

import config.ModelConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A text part of a message, decoded with the charset the part names (UTF-8 when it names none).
 */
public class TextPart {

    private final PduPart part;

    TextPart(PduPart part) {
        this.part = part;
    }

    public boolean isDrmProtected() {
        return ContentType.isDrmType(Slideshow.contentTypeOf(part));
    }

    /** The text; data not held in memory is read from the provider. Empty when it cannot be read. */
    public String getText() {
        byte[] data = part.getData();
        // Bytes in memory come first; the provider is asked only when the part holds no bytes and
        // has a URI.
        if (data == null && part.getDataUri() != null) {
            data = readData();
        }
        if (data == null) {
            return "";
        }
        int charset = part.getCharset();
        try {
            // ANY_CHARSET and 0 both mean no charset was given, so UTF-8 is used.
            String name = charset == CharacterSets.ANY_CHARSET || charset == 0
                    ? "UTF-8" : CharacterSets.getMimeName(charset);
            return new String(data, name);
        } catch (UnsupportedEncodingException e) {
            // If the charset name cannot be used, the bytes are decoded with the platform default
            // charset instead of failing.
            return new String(data);
        }
    }

    private byte[] readData() {
        try (InputStream in = ModelConfig.getContext().getContentResolver().openInputStream(part.getDataUri())) {
            // A provider that returns no stream gives null, as an IOException does, and getText
            // turns that into an empty string.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the whole stream in 4096-byte chunks, so the text is held entirely in memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
