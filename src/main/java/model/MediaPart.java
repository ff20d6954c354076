/*
 * Wraps one media PDU part, giving its data URI and whether its content type is a DRM type. The
 * package-private constructor leaves creation to this package, where Slideshow does it.
 */
package model;

import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduPart;

/**
 * An image, audio or video part of a message; the data stays in the provider, at getUri().
 */
public class MediaPart {

    private final PduPart part;

    MediaPart(PduPart part) {
        this.part = part;
    }

    public Uri getUri() {
        return part.getDataUri();
    }

    public boolean isDrmProtected() {
        return ContentType.isDrmType(Slideshow.contentTypeOf(part));
    }
}
