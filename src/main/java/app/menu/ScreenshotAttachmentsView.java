/*
 * Builds a dialog for writing a message and attaching up to three screenshot images, then passes
 * the trimmed text and a copy of the chosen URIs to onSend. The add button calls pickScreenshots,
 * and addUris is the way images enter selectedUris; every change to that list is followed by
 * refreshScreenshots, which rebuilds the thumbnail strip and toggles the add button. The root view
 * is inflated once in the constructor and shown by show.
 */
package app.menu;

import coil3.ImageLoader;
import coil3.SingletonImageLoader;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import coil3.request.ImageRequest;
import coil3.request.ImageRequestsKt;
import coil3.request.ImageRequests_androidKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

public final class ScreenshotAttachmentsView {
    private final View addButton;
    private final LayoutInflater inflater;
    private final EditText messageField;
    private final Function0 pickScreenshots;
    private final Function2 onSend;
    private final LinearLayout screenshotsView;
    private final List<Uri> selectedUris;
    private final View rootView;
    public static final Companion Companion = new Companion(null);
    /**
     * Upper bound on selectedUris, enforced in addUris and reflected by hiding the add button.
     */
    private static final int MAX_SCREENSHOTS = 3;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public ScreenshotAttachmentsView(LayoutInflater inflater, Function0 pickScreenshots, Function2 onSend) {
        this.inflater = inflater;
        this.pickScreenshots = pickScreenshots;
        this.onSend = onSend;
        this.selectedUris = new ArrayList();
        View root = inflater.inflate(layoutIds.layoutScreenshots, (ViewGroup) null, false);
        this.rootView = root;
        this.messageField = (EditText) root.findViewById(viewIds.viewMessage);
        this.screenshotsView = (LinearLayout) root.findViewById(viewIds.viewScreenshots);
        this.addButton = root.findViewById(viewIds.viewAddButton);
    }

    /**
     * Rebuilds every thumbnail from scratch: each is 64x96dp with an 8dp end margin, cropped to
     * fill, loaded by the shared Coil loader with a crossfade, and removes its image when tapped.
     */
    private final void refreshScreenshots() {
        float density = this.rootView.getResources().getDisplayMetrics().density;
        this.screenshotsView.removeAllViews();
        for (final Uri uri : this.selectedUris) {
            LinearLayout linearLayout = this.screenshotsView;
            ImageView imageView = new ImageView(this.rootView.getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (64 * density), (int) (96 * density));
            layoutParams.setMarginEnd((int) (8 * density));
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(imageView.getContext().getString(ResourceIds.screenshotDescription));
            ImageLoader imageLoader = SingletonImageLoader.get(imageView.getContext());
            ImageRequest.Builder requestBuilder = ImageRequests_androidKt.target(new ImageRequest.Builder(imageView.getContext()).data(uri), imageView);
            ImageRequestsKt.crossfade(requestBuilder, true);
            imageLoader.enqueue(requestBuilder.build());
            imageView.setOnClickListener(view -> removeScreenshot(this, uri, view));
            linearLayout.addView(imageView);
        }
        // The strip is gone (8) while nothing is selected, and the add button is gone once three
        // images are chosen; 0 is VISIBLE.
        this.screenshotsView.setVisibility(!this.selectedUris.isEmpty() ? 0 : 8);
        this.addButton.setVisibility(this.selectedUris.size() < MAX_SCREENSHOTS ? 0 : 8);
    }

    private static final void removeScreenshot(ScreenshotAttachmentsView attachments, Uri uri, View view) {
        attachments.selectedUris.remove(uri);
        attachments.refreshScreenshots();
    }

    private static final void onAddClicked(ScreenshotAttachmentsView attachments, View view) {
        attachments.pickScreenshots.invoke();
    }

    private static final void onSendClicked(ScreenshotAttachmentsView attachments, DialogInterface dialogInterface, int which) {
        // toList hands onSend a copy, so later edits to selectedUris do not change what was sent.
        attachments.onSend.invoke(StringsKt.trim(attachments.messageField.getText().toString()).toString(), CollectionsKt.toList(attachments.selectedUris));
    }

    public final void addUris(List<? extends Uri> uris) {
        List<Uri> selected = this.selectedUris;
        ArrayList newUris = new ArrayList();
        for (Uri uri : uris) {
            // Drops URIs already selected, then takes only as many as free slots allow: with two
            // selected and three new, one is added; with three selected, none.
            if (!this.selectedUris.contains(uri)) {
                newUris.add(uri);
            }
        }
        CollectionsKt.addAll(selected, CollectionsKt.take(newUris, MAX_SCREENSHOTS - this.selectedUris.size()));
        refreshScreenshots();
    }

    public final void show() {
        this.addButton.setOnClickListener(view -> onAddClicked(this, view));
        // Refreshing before the dialog appears makes the strip and add button match any URIs added
        // earlier.
        refreshScreenshots();
        Context context = this.rootView.getContext();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(ResourceIds.attachDialogTitle);
        builder.setView(this.rootView);
        // The neutral button sends; the positive button carries the dismiss label and has no
        // listener of its own.
        builder.setNeutralButton(ResourceIds.sendLabel, (dialogInterface, which) -> onSendClicked(this, dialogInterface, which));
        builder.setPositiveButton(ResourceIds.dismissLabel, null);
        builder.show();
    }
}
