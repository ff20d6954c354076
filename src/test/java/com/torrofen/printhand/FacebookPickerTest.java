/*
 * Drives FacebookPickerActivity against a FacebookStandIn Graph server that serves two items per
 * page, started once per class and routed before each test. signIn() presses the picker's login
 * button and returns a token issued by the graph, then waits for the three albums. titles() and
 * row() read the RecyclerView through its adapter, binding a holder by hand for any position not
 * on screen. The tests pick a photo and show it in ActivityPreviewImages, go back from an empty
 * album, and hit a photo that cannot be downloaded, which keeps the picker open. Logging out after
 * each test makes the next one sign in again.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.torrofen.printhand.ui.ActivityPreviewImages;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.printing.EngineTestSupport;
import stubs.FacebookStandIn;

/**
 * The Facebook picker signs in through the SDK's login (the test hands back the token the
 * Graph stand-in issued, as the login dialog would), lists the albums (in pages) and an album's
 * photos from the Graph stand-in and returns the picked photo's file, which the image preview
 * shows; an empty album and a photo that cannot be downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPickerTest {
    /**
     * The PNG's bytes are compared byte for byte with the picked file.
     */
    private static final byte[] BEACH = png();
    private final App app = (App) RuntimeEnvironment.getApplication();
    /** One for all tests: the picker keeps the albums it loaded for the whole process, photo addresses included. */
    private static final FacebookStandIn graph = new FacebookStandIn().pageSize(2)
            .album("a1", "Holidays", 1_700_000_000_000L).album("a2", "Work", 1_700_100_000_000L).album("a3", "Empty", 1_700_200_000_000L)
            .photo("a1", "p1", "Beach", 1_700_000_000_000L, BEACH)
            .photo("a1", "p2", "Lost", 1_700_000_100_000L, null);

    @Before
    public void start() throws Exception {
        PickerTestSupport.freshViewModelFactory();
        // Android starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torrofen.printhand.FacebookInitProvider");
        graph.route();
    }

    @After
    public void stop() {
        LoginManager.getInstance().logOut();
    }

    @BeforeClass
    public static void startGraph() throws Exception {
        graph.start();
    }

    @AfterClass
    public static void stopGraph() {
        graph.close();
    }

    @Test
    public void facebook_signInListAlbumsAndPhotosAndPrintThePickedPhoto() throws Exception {
        FacebookPickerActivity picker = signIn();
        // Titles come out in alphabetical order, not in timestamp order, where Holidays has the
        // earliest time and Empty the latest.
        assertEquals(List.of("Empty", "Holidays", "Work"), titles(picker));

        // Row 1 is Holidays, whose photos are Beach and Lost.
        row(picker, 1).performClick();
        waitFor(() -> titles(picker).equals(List.of("Beach", "Lost")));
        row(picker, 0).performClick();
        waitFor(picker::isFinishing);
        ArrayList<Uri> photos = new FacebookPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, photos.size());
        // The returned file holds exactly the bytes the graph served for Beach.
        assertArrayEquals(BEACH, Files.readAllBytes(new File(photos.get(0).getPath()).toPath()));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPreviewImages.startWithUris(caller, "facebook", photos);
        Activity preview = Robolectric.buildActivity(ActivityPreviewImages.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView pages = preview.findViewById(R.id.portrait_panel).findViewById(R.id.page_count_text);
        waitFor(() -> "Pages: 1".equals(pages.getText().toString()));
    }

    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void facebook_emptyAlbumShowsNothingAndBackReturnsToTheAlbums() throws Exception {
        FacebookPickerActivity picker = signIn();
        row(picker, 0).performClick();
        // The wait also requires the progress bar to be hidden, so an empty list is not mistaken
        // for a load that has not finished.
        waitFor(() -> titles(picker).isEmpty() && !picker.findViewById(R.id.progress_linear).isShown());
        // Back inside an album returns to the album list instead of closing the picker.
        picker.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> titles(picker).equals(List.of("Empty", "Holidays", "Work")));
    }

    @Test
    public void facebook_photoThatCannotBeDownloadedShowsTheDownloadError() throws Exception {
        FacebookPickerActivity picker = signIn();
        row(picker, 1).performClick();
        waitFor(() -> titles(picker).equals(List.of("Beach", "Lost")));
        // Row 1 is Lost, which has no image to download.
        row(picker, 1).performClick();
        waitFor(() -> picker.findViewById(R.id.download_failed).getVisibility() == View.VISIBLE);
        // A failed download leaves the picker open with the error shown and no result.
        assertEquals(false, picker.isFinishing());
    }

    /** The picker as ActivityMain starts it, signed in with the login result the login dialog would send back. */
    private FacebookPickerActivity signIn() throws Exception {
        FacebookPickerActivity picker = Robolectric.buildActivity(FacebookPickerActivity.class,
                new FacebookPickerActivity.PickerContract().createIntent(app, null)).setup().get();
        picker.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(picker).getNextStartedActivityForResult().intent;
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken(graph.issueToken(), request.getApplicationId(), "u1", request.getPermissions(),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(picker).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        // The wait reaches three only after both album pages are read.
        waitFor(() -> titles(picker).size() == 3);
        return picker;
    }

    private static List<String> titles(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getItemCount() counts every album, including rows not laid out, which row() makes on
        // demand.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(picker, i).findViewById(R.id.name)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity picker, int position) {
        RecyclerView list = picker.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position that is off screen has no holder, so one is created and bound directly from
        // the adapter.
        if (holder == null) {
            holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
            list.getAdapter().bindViewHolder(holder, position);
        }
        return holder.itemView;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        EngineTestSupport.waitFor(15000, done);
    }
}
