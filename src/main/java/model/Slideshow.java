/*
 * Groups a message's PDU parts into slides in one pass. It keeps the current slide and starts a
 * new one only when the part's kind is already filled there. Text goes to a TextPart and every
 * other accepted type, DRM included, to a MediaPart.
 */
package model;

import android.content.Context;

import com.android.mms.UnsupportContentTypeException;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import java.util.ArrayList;

/**
 * The slides of a message, built from the parts of its PDU body in their order. A text part and
 * the media part after it (or before it) share a slide; a second part of a kind starts the next
 * slide. The SMIL layout part is skipped.
 */
public class Slideshow extends ArrayList<Slide> {

    /**
     * @param context the caller's context; part data kept by the provider is read through
     *                ModelConfig's
     * @throws UnsupportContentTypeException for a part that is neither text, image, audio, video
     *                                       nor DRM content
     */
    public static Slideshow fromPduBody(Context context, PduBody body) {
        Slideshow slides = new Slideshow();
        Slide slide = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = contentTypeOf(part);
            if (ContentType.APP_SMIL.equals(type)) {
                continue;
            }
            boolean text = ContentType.isTextType(type);
            if (!text && !ContentType.isImageType(type) && !ContentType.isAudioType(type)
                    && !ContentType.isVideoType(type) && !ContentType.isDrmType(type)) {
                // A single unsupported part aborts the whole build, and no slides are returned.
                throw new UnsupportContentTypeException("Unsupported content type: " + type);
            }
            // For parts text, image, text, text the slides are {text, image}, {text}, {text}; an
            // image followed by a text shares one slide, while two images give two slides.
            if (slide == null || (text ? slide.text != null : slide.media != null)) {
                slide = new Slide();
                slides.add(slide);
            }
            if (text) {
                slide.text = new TextPart(part);
            } else {
                slide.media = new MediaPart(part);
            }
        }
        return slides;
    }

    static String contentTypeOf(PduPart part) {
        byte[] type = part.getContentType();
        // A part with no content type yields an empty string; the bytes are decoded with the
        // platform default charset.
        return type == null ? "" : new String(type);
    }
}
