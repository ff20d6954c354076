/*
 * Tests the older gallery screens. images() registers four images in two buckets, each with a PNG.
 * DashboardHost shows the gallery dashboard fragment, whose tiles list the buckets. A tile's click
 * starts ActivityGalleryDetails for that bucket, and images marked there are sent to the print
 * preview. A second test drives the bucket screen's sort and mark-all buttons, starting it
 * directly from an intent.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityWithProgress;
import com.torrofen.printhand.ui.FragmentDetailsGalleryDashboard;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceDataStandIn;

/** The older gallery screens: the buckets, and images marked in one bucket open the images preview. */
@RunWith(RobolectricTestRunner.class)
public class GalleryBucketTest {

    /** Hosts the older gallery dashboard, one tile per bucket, as a phone's single pane. */
    public static class DashboardHost extends ActivityWithProgress {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout dashboard = new FrameLayout(this);
            dashboard.setId(android.view.View.generateViewId());
            setContentView(dashboard);
            // commitNow attaches the fragment at once, so its bucket tiles exist by the time
            // setup() returns and the test reads them.
            getSupportFragmentManager().beginTransaction().add(dashboard.getId(), new FragmentDetailsGalleryDashboard()).commitNow();
        }
    }

    @Before
    public void images() throws Exception {
        DeviceDataStandIn media = DeviceDataStandIn.register(MediaStore.AUTHORITY)
                .table("/external/images/media", "images", "_id INTEGER, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER");
        // Images 1, 2 and 4 are in bucket 7 (Camera) and image 3 is in bucket 8 (Screenshots).
        // datetaken grows with the id, so Camera runs 4, 2, 1, newest first.
        int[] buckets = {7, 7, 8, 7};
        for (int id = 1; id <= 4; id++) {
            media.row("images", "_id", id, "bucket_id", buckets[id - 1], "bucket_display_name", buckets[id - 1] == 7 ? "Camera" : "Screenshots", "datetaken", 1000 * id);
            Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            // Each image gets a different shade of red, so no two files are the same.
            bitmap.eraseColor(Color.rgb(60 * id, 0, 0));
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The file is linked to the image's content Uri, which is how the screens open it.
            DeviceDataStandIn.file(Uri.parse("content://media/external/images/media/" + id), file);
        }
    }

    /** The older dashboard: a tile per bucket; a tile opens the bucket's screen, whose marked image opens the preview. */
    @Test
    public void galleryDashboard_bucketTileOpensTheBucketAndItsMarkedImageThePreview() throws Exception {
        DashboardHost host = Robolectric.buildActivity(DashboardHost.class).setup().get();
        ViewGroup tiles = group(host, R.id.buckets_holder);
        // Two tiles, one per bucket, with Camera first.
        assertEquals(2, tiles.getChildCount());
        assertEquals("Camera", ((BucketTileView) tiles.getChildAt(0)).getText());
        assertEquals("Screenshots", ((BucketTileView) tiles.getChildAt(1)).getText());

        tiles.getChildAt(0).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The tile passes its bucket id, 7, in the extra the bucket screen reads.
        assertEquals(7, intent.getIntExtra("bucket_id", 0));
        ActivityGalleryDetails bucket = Robolectric.buildActivity(ActivityGalleryDetails.class, intent).setup().get();
        idle(1000);
        GridView grid = bucket.findViewById(R.id.images);
        assertEquals(3, grid.getCount());
        // Position 1 in the newest-first Camera grid is image 2.
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        bucket.findViewById(R.id.button_print_h).performClick();
        idle(500);
        // One image: the preview is titled with its name (image 2, the second newest).
        assertEquals("2", previewTitle(bucket));
    }

    /** Oldest first after the sort button, marks kept; the mark-all button marks all, then unmarks all. */
    @Test
    public void galleryBucket_sortAndMarkAll() throws Exception {
        // Starts the bucket screen straight from an intent that carries the type and bucket
        // extras.
        Intent bucket = new Intent(RuntimeEnvironment.getApplication(), ActivityGalleryDetails.class).putExtra("type", "gallery").putExtra("bucket_id", 7);
        ActivityGalleryDetails host = Robolectric.buildActivity(ActivityGalleryDetails.class, bucket).setup().get();
        idle(1000);
        GridView grid = host.findViewById(R.id.images);
        // Marks position 0, whose id is 4, the newest image.
        grid.performItemClick(null, 0, 4);
        host.findViewById(R.id.button_sort_h).performClick();
        idle(1000);
        // After sorting oldest first, image 1 leads, and the mark on image 4 is kept, giving 1 of
        // 3.
        assertEquals(1, grid.getAdapter().getItemId(0));
        assertEquals("1 of 3 marked", text(host.getWindow().getDecorView(), R.id.text_marked_h));
        // Mark-all toggles: the first press marks all three images, and the second clears them.
        host.findViewById(R.id.button_mark_all_h).performClick();
        assertEquals("3 of 3 marked", text(host.getWindow().getDecorView(), R.id.text_marked_h));
        host.findViewById(R.id.button_mark_all_h).performClick();
        assertEquals("0 of 3 marked", text(host.getWindow().getDecorView(), R.id.text_marked_h));
    }
}
