/*
 * Gives the cloud picker menu's generated id a static name outside R.
 */
package common;

import com.torrofen.printhand.R;

/**
 * Menu ids used by the Google Drive picker.
 */
public abstract class menuIds {
    public static int menuPicker = R.menu.cloud_picker;
}
