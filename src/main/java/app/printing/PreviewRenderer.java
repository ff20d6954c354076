/*
 * Interfaces for drawing a print preview at a media size and resolution. render receives a
 * TileRequest; a tile is asked for with three ints and a TileCallback, which gets a page number
 * and a PageCallback. The PageCallback receives a success flag and a BitmapSource that makes a
 * bitmap of a given size and crop.
 */
package app.printing;

import app.diagnostics.AppLog;
import options.MediaList;
import options.ResolutionList;

import android.graphics.Bitmap;

public interface PreviewRenderer {
    void render(MediaList.MediaSize mediaSize, ResolutionList.Resolution resolution, TileRequest tileRequest);

    interface TileRequest {
        void requestTile(int pageCount, int pageTotal, int paperHeight, TileCallback callback);

    }

    AppLog.Trace.Snapshot getRenderer();

    interface TileCallback {
        void onTile(int page, PageCallback callback);
    }

    interface PageCallback {
        void onPage(boolean success, BitmapSource bitmapSource);
    }

    interface BitmapSource {
        Bitmap createBitmap(int width, int height, int cropX, int cropY);
    }
}
