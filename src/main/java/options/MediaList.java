/*
 * Holds a driver's paper sizes as an AttributeOption of MediaSize entries. Each entry keeps its
 * width, height and four margins as plain ints, plus one untyped dpi slot that callers must cast
 * to whatever their driver stored.
 */
package options;

/** The paper sizes a driver offers. */
public class MediaList extends AttributeOption<MediaList.MediaSize> {
    public MediaList(String defaultName, MediaSize[] sizes) {
        super(defaultName, sizes);
    }

    /**
     * A paper size in points, with its margins. A height of -1 is a roll of open length. dpi holds
     * what the driver attaches to the size (row length, paper code, page format or custom flag).
     */
    public static class MediaSize extends AttributeOption.OptionValue {
        /**
         * Every value is stored exactly as passed. Nothing keeps the margins inside the size or
         * rejects a negative height other than the -1 roll case.
         */
        public final int width;
        public final int height;
        public final int leftMargin;
        public final int topMargin;
        public final int rightMargin;
        public final int bottomMargin;
        public final Object dpi;

        /**
         * Both shorter constructors chain into the full one and fill the missing label and dpi
         * with null, so every path ends in the same assignments.
         */
        public MediaSize(String name, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
            this(name, width, height, leftMargin, topMargin, rightMargin, bottomMargin, null);
        }

        public MediaSize(String name, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, Object dpi) {
            this(name, null, width, height, leftMargin, topMargin, rightMargin, bottomMargin, dpi);
        }

        public MediaSize(String name, String label, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, Object dpi) {
            super(name, label);
            this.width = width;
            this.height = height;
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
            this.dpi = dpi;
        }
    }
}
