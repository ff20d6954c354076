/*
 * Checks the MIME lookups of PrintHandSettings.companion: an extension maps to a family type, an
 * unknown extension to unknown/unknown, and only the listed document types count as supported.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A picked file's extension and MIME type decide how it is opened for printing. */
public class MimeTypesTest {

    @Test
    public void files_extensionAndMimeTypeLookup() {
        PrintHandSettings.MimeTypes types = PrintHandSettings.companion;
        // Office extensions map to one type per family whatever their variant: docx gives
        // application/msword and pptm gives application/mspowerpoint.
        assertEquals("image/*", types.getMimeTypeForExtension("jpeg"));
        assertEquals("application/msword", types.getMimeTypeForExtension("docx"));
        assertEquals("application/mspowerpoint", types.getMimeTypeForExtension("pptm"));
        assertEquals("text/html", types.getMimeTypeForExtension("htm"));
        assertEquals("unknown/unknown", types.getMimeTypeForExtension("zip"));

        assertTrue(types.isImageMimeType("image/png"));
        assertFalse(types.isImageMimeType("text/plain"));
        assertTrue(types.isSupportedMimeType("application/vnd.ms-excel"));
        // Images are not in the supported list, even though isImageMimeType accepts them.
        assertFalse(types.isSupportedMimeType("image/png"));
        // The supported list holds exactly 19 types, so adding or removing one changes this count.
        assertEquals(19, PrintHandSettings.getSupportedMimeTypes().length);
    }
}
