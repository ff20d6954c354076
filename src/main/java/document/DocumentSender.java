/*
 * Only groups the Format holder; the private constructor means the class itself is never created.
 */
package document;

/** How a job's document is announced to a transport that sends whole documents. */
public final class DocumentSender {
    private DocumentSender() {
    }

    /** The document's MIME type; with none, the transport sends its own default format. */
    public static final class Format {
        /**
         * Final and set once in the constructor, so a Format can be passed around without
         * changing.
         */
        public final String mimeType;

        public Format() {
            this(null);
        }

        public Format(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
