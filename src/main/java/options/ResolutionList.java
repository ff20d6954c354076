/*
 * Holds a driver's resolutions as an AttributeOption of Resolution entries. Each entry carries
 * separate horizontal and vertical dpi and an untyped id slot for driver data.
 */
package options;

/** The resolutions a driver offers. */
public class ResolutionList extends AttributeOption<ResolutionList.Resolution> {
    public ResolutionList(String defaultName, Resolution[] resolutions) {
        super(defaultName, resolutions);
    }

    /** A resolution in dots per inch; id holds what the driver attaches to it (mode code or page parameters). */
    public static class Resolution extends AttributeOption.OptionValue {
        /**
         * xDpi and yDpi are kept apart, so asymmetric resolutions such as 600 by 300 fit.
         */
        public final int xDpi;
        public final int yDpi;
        public final Object id;

        /**
         * The shorter constructors pass null for the label and the id and chain into the full
         * constructor.
         */
        public Resolution(String name, int xDpi, int yDpi) {
            this(name, null, xDpi, yDpi, null);
        }

        public Resolution(String name, int xDpi, int yDpi, Object id) {
            this(name, null, xDpi, yDpi, id);
        }

        /**
         * The id is stored as Object, so each driver casts it back to the type it put in.
         */
        public Resolution(String name, String label, int xDpi, int yDpi, Object id) {
            super(name, label);
            this.xDpi = xDpi;
            this.yDpi = yDpi;
            this.id = id;
        }
    }
}
