/*
 * Carries one job's page settings as a plain immutable value. The constructor stores each argument
 * as given, with no checks, and readers take the values straight from the public final fields. No
 * instance of the outer class can be made, because its constructor is private.
 */
package protocol;

/** The page settings a print protocol carries itself (as IPP job attributes do). */
public final class ProtocolClient {
    private ProtocolClient() {
    }

    /** Media size, media source, media type, print quality, colour mode and sides of one job. */
    public static final class Options {
        public final String mediaSize;
        public final String mediaSource;
        public final String mediaType;
        public final int quality;
        public final String colorMode;
        public final String sides;

        public Options(String mediaSize, String mediaSource, String mediaType, int quality, String colorMode,
                       String sides) {
            this.mediaSize = mediaSize;
            this.mediaSource = mediaSource;
            this.mediaType = mediaType;
            this.quality = quality;
            this.colorMode = colorMode;
            this.sides = sides;
        }
    }
}
