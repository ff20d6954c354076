/*
 * Keeps a photo's id and both addresses fixed, plus a mutable mark that adapters read when binding
 * and change on selection.
 */
package com.torrofen.printhand.ui.widget;

/** A photo of an online album: its id, the address of its full size and of its thumbnail, and its mark. */
public class PhotoItem {
    public final long id;
    public final String url;
    public final String thumbUrl;
    /**
     * Starts false, so a new photo is unmarked.
     */
    private boolean checked;

    public PhotoItem(long id, String url, String thumbUrl) {
        this.id = id;
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
