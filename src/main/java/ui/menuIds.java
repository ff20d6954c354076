/*
 * Gives the Dropbox picker its menu resource id, cloud_picker.
 */
package ui;

import com.torrofen.printhand.R;

/**
 * Menu ids used by the Dropbox picker.
 */
public abstract class menuIds {
    public static int dropboxPicker = R.menu.cloud_picker;
}
