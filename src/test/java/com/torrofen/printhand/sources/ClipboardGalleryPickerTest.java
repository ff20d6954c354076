/*
 * Tests the clipboard and gallery pickers and the previews they open. Each picker is built under
 * Robolectric and given data: a clip set on the system clipboard, or image rows plus PNG files
 * registered under the media store authority. After idling, the picker's result intent is parsed
 * by its own contract and passed to a preview started from a separate caller activity. The
 * preview's title shows what was loaded.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.ClipboardPickerActivity;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPreviewHtml;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceDataStandIn;

/** A clipboard item and photos from the gallery picker open their previews. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardGalleryPickerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void clipboard_pickedHtmlItemOpensTheHtmlPreview() throws Exception {
        ClipData clip = ClipData.newPlainText("notes", "Shopping list");
        // A second item that carries both plain text and HTML; the picker should list it as a web
        // page and return it as text/html.
        clip.addItem(new ClipData.Item("Agenda", "<h1>Agenda</h1><p>Budget</p>"));
        clipboard().setPrimaryClip(clip);
        Activity picker = Robolectric.buildActivity(ClipboardPickerActivity.class).setup().get();
        // Android lets only the focused app read the clipboard, so the window is given focus by
        // hand before idling lets the clip be read.
        picker.onWindowFocusChanged(true);
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.clipboard_list);
        // Three rows are expected for the two clip items, with the HTML item at position 1.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Web page", text(row(list, 1), R.id.item_subtitle));
        row(list, 1).performClick();

        ClipboardPickerActivity.PickClipboardContract.ClipboardResult result =
                new ClipboardPickerActivity.PickClipboardContract().parseResult(Activity.RESULT_OK, result(picker));
        assertEquals("text/html", result.getMimeType());
        Activity caller = caller();
        ActivityPreviewHtml.startHtmlPreview(caller, "clipboard", result.getUri());
        // Only the clipboard_ prefix of the preview title is checked, since the rest of the name
        // is not fixed by the test.
        assertTrue(previewTitle(caller).startsWith("clipboard_"));
    }

    /** One supported item is handed back at once, without the list. */
    @Test
    public void clipboard_singleTextReturnsAtOnce() throws Exception {
        clipboard().setPrimaryClip(ClipData.newPlainText("notes", "Call the bank"));
        Activity picker = Robolectric.buildActivity(ClipboardPickerActivity.class).setup().get();
        picker.onWindowFocusChanged(true);
        idle(1000);
        // With one supported item the picker finishes without a tap, and its result carries the
        // text/plain type and a data Uri.
        assertTrue(picker.isFinishing());
        assertEquals("text/plain", result(picker).getType());
        Activity caller = caller();
        ActivityPreviewText.start2(caller, "clipboard", result(picker).getData());
        assertTrue(previewTitle(caller).startsWith("clipboard_"));
    }

    @Test
    public void clipboard_empty_showsTheEmptyBanner() throws Exception {
        // With no clip at all, the picker stays open and shows the empty banner instead of
        // finishing.
        clipboard().clearPrimaryClip();
        Activity picker = Robolectric.buildActivity(ClipboardPickerActivity.class).setup().get();
        picker.onWindowFocusChanged(true);
        idle(500);
        assertTrue(shown(picker, R.id.banner_container));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void gallery_twoMarkedPhotosOpenTheImagesPreview() throws Exception {
        DeviceDataStandIn media = DeviceDataStandIn.register(MediaStore.AUTHORITY)
                .table("/external/images/media", "images", "_id INTEGER, date_added INTEGER");
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        for (int id = 1; id <= 3; id++) {
            // date_added rises with the id (100, 200, 300), so the list runs newest first: row 0
            // is image 3 and row 2 is image 1.
            media.row("images", "_id", id, "date_added", 100 * id);
            // Each row's content Uri is linked to a PNG file of its own colour, so the picker and
            // the preview can open the image.
            DeviceDataStandIn.file(Uri.parse("content://media/external/images/media/" + id), png(id + ".png", colours[id - 1]));
        }
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        Activity picker = Robolectric.buildActivity(GalleryPickerActivity.class).setup().get();
        idle(1000);
        RecyclerView list = picker.findViewById(R.id.gallery_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // The print button appears only once something is marked.
        assertFalse(shown(picker, R.id.print_button));
        row(list, 0).performClick();
        row(list, 2).performClick();
        assertEquals("2 selected", picker.getTitle().toString());
        picker.findViewById(R.id.print_button).performClick();

        ClipData clip = new GalleryPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, result(picker));
        assertEquals(2, clip.getItemCount());
        // Item 0 is image 3, the top row and the first one marked.
        assertEquals(Uri.parse("content://media/external/images/media/3"), clip.getItemAt(0).getUri());
        Activity caller = caller();
        ActivityPreviewImages.startWithClipData(caller, "gallery", clip);
        assertEquals("Images: 2", previewTitle(caller));
    }

    /** An image that cannot be opened does not keep the others from their print options. */
    @Test
    public void gallery_anImageThatCannotBeOpenedStillOpensThePrintOptions() throws Exception {
        // The first item is a real PNG; the second points to gone.png, which is never written, yet
        // the preview must still count both images.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(png("1.png", Color.RED)));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        Activity caller = caller();
        ActivityPreviewImages.startWithClipData(caller, "gallery", clip);
        assertEquals("Images: 2", previewTitle(caller));
    }

    @Test
    public void gallery_withoutPermission_showsThePermissionBanner() throws Exception {
        Activity picker = Robolectric.buildActivity(GalleryPickerActivity.class).setup().get();
        idle(300);
        assertTrue(shown(picker, R.id.permission_container));
        assertNull(result(picker));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Writes a solid 60 by 40 PNG into the cache dir and returns the file; an earlier file with
     * the same name is overwritten.
     */
    private File png(String name, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
