/*
 * Shows one image file in a zoomable TouchImageView. Callers use start or Companion.launch, which
 * put a file Uri for the File into the Intent's data. onCreate reads that Uri and enqueues a coil
 * request, and ImageLoadCallback draws the result.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ortiz.touchview.TouchImageView;

import coil3.ImageLoader;
import coil3.SingletonImageLoader;

import coil3.request.CachePolicy;
import coil3.request.ImageRequestsKt;
import coil3.request.ImageRequests_androidKt;
import coil3.request.ImageRequest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import app.viewIds;
import app.layoutIds;

public final class ImageViewerActivity extends BaseActivity {
    public static final ImageViewerActivity.Companion companion3 = new ImageViewerActivity.Companion(null);

    public static final void start(Context context, File file) {
        companion3.launch(context, file);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(layoutIds.activity_image_viewer);
        TouchImageView imageView = (TouchImageView)this.findViewById(viewIds.image_view);
        // This throws if the layout has no view with this id, before any request is built.
        Intrinsics.checkNotNull(imageView);
        Uri request = this.getIntent().getData();
        ImageLoader imageLoader = SingletonImageLoader.get(imageView.getContext());
        ImageRequest.Builder builder = (new ImageRequest.Builder(imageView.getContext())).data(request);
        builder = ImageRequests_androidKt.target(builder, imageView);
        // Both caches are off, so each open decodes the file again and a file rewritten under the
        // same path is never shown from a cached copy.
        builder.memoryCachePolicy(CachePolicy.DISABLED);
        builder.diskCachePolicy(CachePolicy.DISABLED);
        ImageRequestsKt.crossfade(builder, true);
        // This target replaces the one set above, so the loaded image reaches the view through
        // ImageLoadCallback.onSuccess.
        builder.target(new ImageLoadCallback(imageView));
        imageLoader.enqueue(builder.build());
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
           this();
        }

        public final void launch(Context context, File file) {
           Intrinsics.checkNotNullParameter(context, "context");
           Intrinsics.checkNotNullParameter(file, "file");
           // Uri.fromFile gives a file Uri, which onCreate passes straight to the image request as
           // its data.
           context.startActivity(new Intent(context, ImageViewerActivity.class).setData(Uri.fromFile(file)));
        }

        private Companion() {
        }
    }
}
