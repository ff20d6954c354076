/*
 * Gives the cloud_picker menu id the name boxPicker.
 */
package res;

import com.torrofen.printhand.R;

/**
 * Menu resource ids used by the Box picker.
 */
public abstract class menuIds {
    public static int boxPicker = R.menu.cloud_picker;
}
