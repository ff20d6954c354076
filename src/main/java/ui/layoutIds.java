package ui;

import com.torrofen.printhand.R;

/**
 * Layout ids used by the Dropbox picker.
 */
public abstract class layoutIds {
    public static int dropboxPicker = R.layout.cloud_picker;
    public static int item = R.layout.cloud_picker_item;
}
