/*
 * Shows a rendered page full screen with pinch zoom, and passes the bitmap between activities
 * through a file instead of the intent. savePreviewAndOpen writes the bitmap as JPEG into the
 * cache file from getPreviewFile and starts this activity. Its onCreate then decodes the same file
 * into a TouchImageView. Both sides must use getPreviewFile so they agree on the path, and each
 * new preview overwrites the one before.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ortiz.touchview.TouchImageView;

import res.IdRes;
import res.LayoutIds;

import app.diagnostics.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityPagePreview extends ActivityWithProgress {

    public static void savePreviewAndOpen(Activity activity, Bitmap bitmap) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getPreviewFile(activity));
            // Quality 100 is the highest JPEG setting, which keeps the preview as close to the
            // bitmap as the format allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            activity.startActivity(new Intent(activity, ActivityPagePreview.class));
        } catch (FileNotFoundException e) {
            AppLog.e(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.e(e);
                }
            }
        }
    }

    private static File getPreviewFile(Activity activity) {
        return new File(activity.getCacheDir(), "full_preview.tmp");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.activityPagePreview);
        final FrameLayout layout = findViewById(IdRes.previewContainer);

        TouchImageView image = new TouchImageView(this);

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(getPreviewFile(this));
            // If the file is missing, the image is left empty and the error is only logged.
            image.setImageBitmap(BitmapFactory.decodeStream(inputStream));
        } catch (FileNotFoundException e) {
            AppLog.e(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppLog.e(e);
                }
            }
        }
        image.setMaxZoom(4f);

        // Index 0 places the image beneath any other children of the container.
        layout.addView(image, 0);
    }

}
