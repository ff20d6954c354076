/*
 * Holds one slide's text and media parts in package-private fields that Slideshow fills; a null
 * field means the slide has no part of that kind, which hasText and hasMedia report.
 */
package model;

/**
 * One slide of a message: at most one text and one media part.
 */
public class Slide {

    TextPart text;
    MediaPart media;

    public boolean hasText() {
        return text != null;
    }

    public TextPart getTextPart() {
        return text;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public MediaPart getMedia() {
        return media;
    }
}
