/*
 * Drives the older Facebook screens against a FacebookStandIn Graph server that all tests share.
 * It is started once in startGraph, routed again before each test and closed in stopGraph.
 * openAlbums signs in by returning a token issued by that server through the login activity
 * result, then opens ActivityDetails with six album tiles; openAlbum opens one album in
 * ActivityGalleryDetails. One test marks a photo and follows the print intent into
 * ActivityPreviewImages. The other prints from the empty album and expects a toast and no new
 * activity. Logging out after each test makes the next one sign in again.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.torrofen.printhand.ui.ActivityDetails;
import com.torrofen.printhand.ui.ActivityFacebook;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowToast;

import app.printing.EngineTestSupport;
import stubs.FacebookStandIn;

/**
 * Facebook through the older screens: ActivityFacebook signs in with the SDK's login button, its
 * albums tile opens the albums (read in pages of five) and an album its photos, whose marked photo
 * goes to the images preview; an empty album prints nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumScreensTest {
    /**
     * Six albums fill more than one page, and only Holidays (101) has photos, while "Empty" (102)
     * has none.
     */
    private static final FacebookStandIn graph = new FacebookStandIn()
            .album("101", "Holidays", 1L).album("102", "Empty", 2L).album("103", "Work", 3L)
            .album("104", "Family", 4L).album("105", "Pets", 5L).album("106", "Garden", 6L)
            .photo("101", "201", "Beach", 1L, png()).photo("101", "202", "Hills", 2L, png());

    /**
     * A 30×20 RGB image written to memory; the IOException becomes unchecked so the call can be
     * used in the static initializer.
     */
    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void startGraph() throws Exception {
        graph.start();
    }

    @AfterClass
    public static void stopGraph() {
        graph.close();
    }

    @Before
    public void start() throws Exception {
        // The SDK's init provider is registered under the app's authority before each test.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.torrofen.printhand.FacebookInitProvider");
        graph.route();
    }

    @After
    public void stop() {
        LoginManager.getInstance().logOut();
    }

    @Test
    public void facebookAlbums_signInPageThroughAlbumsAndPrintAMarkedPhoto() throws Exception {
        ActivityDetails albums = openAlbums();
        // Tiles keep the order the albums were added in, across both pages.
        assertEquals(List.of("Holidays", "Empty", "Work", "Family", "Pets", "Garden"), tiles(albums));

        ActivityGalleryDetails album = openAlbum(albums, 0);
        GridView grid = album.findViewById(R.id.images);
        waitFor(() -> grid.getCount() == 2);
        // Position 1 with id 202 is Hills; marking it gives "1 of 2 marked".
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 202);
        assertEquals("1 of 2 marked", ((TextView) album.findViewById(R.id.text_marked_h)).getText().toString());
        album.findViewById(R.id.button_print_h).performClick();
        waitFor(() -> shadowOf(album).peekNextStartedActivity() != null);
        Intent preview = shadowOf(album).getNextStartedActivity();
        ArrayList<Uri> photos = preview.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, photos.size());
        // The single URI points at photo 202, the one marked.
        assertEquals(true, photos.get(0).toString().endsWith("/photos/202"));
        Activity shown = Robolectric.buildActivity(ActivityPreviewImages.class, preview).setup().get();
        TextView pages = shown.findViewById(R.id.portrait_panel).findViewById(R.id.page_count_text);
        // One image makes one page.
        waitFor(() -> "Pages: 1".equals(pages.getText().toString()));
    }

    @Test
    public void facebookAlbums_emptyAlbumPrintsNothing() throws Exception {
        ActivityGalleryDetails album = openAlbum(openAlbums(), 1);
        // The reload button becomes enabled once loading has ended, and only then is the empty
        // grid checked.
        waitFor(() -> album.findViewById(R.id.button_reload).isEnabled());
        assertEquals(0, ((GridView) album.findViewById(R.id.images)).getCount());
        album.findViewById(R.id.button_print_h).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(album.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        // Nothing selected means a toast is shown and no preview is started.
        assertEquals(null, shadowOf(album).getNextStartedActivity());
    }

    /** ActivityFacebook: the albums tile asks to sign in first (the test hands back the token the login dialog would), then opens the albums. */
    private ActivityDetails openAlbums() throws Exception {
        ActivityFacebook facebook = Robolectric.buildActivity(ActivityFacebook.class,
                new Intent().putExtra("type", "facebook")).setup().get();
        ViewGroup buttons = facebook.findViewById(R.id.btn_holder);
        // The first child is the albums tile; while signed out this click starts the login instead
        // of the albums.
        buttons.getChildAt(0).performClick();
        Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        // The login start is also queued as a plain started activity; it is dropped so that the
        // later getNextStartedActivity returns ActivityDetails.
        shadowOf(facebook).getNextStartedActivity();
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the request's application id and permissions and a value issued by the
        // graph server, so later Graph calls are accepted.
        AccessToken token = new AccessToken(graph.issueToken(), request.getApplicationId(), "u1", request.getPermissions(),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(facebook).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        waitFor(() -> AccessToken.getCurrentAccessToken() != null);
        // Signed in now, the same tile opens the albums.
        buttons.getChildAt(0).performClick();
        ActivityDetails albums = Robolectric.buildActivity(ActivityDetails.class, shadowOf(facebook).getNextStartedActivity()).setup().get();
        waitFor(() -> tiles(albums).size() == 6);
        return albums;
    }

    private ActivityGalleryDetails openAlbum(ActivityDetails albums, int index) {
        ((ViewGroup) albums.findViewById(R.id.buckets_holder)).getChildAt(index).performClick();
        return Robolectric.buildActivity(ActivityGalleryDetails.class, shadowOf(albums).getNextStartedActivity()).setup().get();
    }

    private static List<String> tiles(Activity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup holder = activity.findViewById(R.id.buckets_holder);
        // A missing holder gives an empty list, so waitFor keeps polling instead of throwing.
        for (int i = 0; holder != null && i < holder.getChildCount(); i++) {
            names.add(((BucketTileView) holder.getChildAt(i)).getText());
        }
        return names;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        EngineTestSupport.waitFor(15000, done);
    }
}
