/*
 * Lays out a document held by another app through its IDocument binder interface. onRender asks
 * the other app for the page count and passes it to the tile request. Each part is then fetched on
 * demand by renderPart as a bitmap.
 */
package layout;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

import com.torrofen.intentapi.IDocument;

import app.diagnostics.AppLog;
import app.print.layout.DriverCatalog;
import app.printing.PreviewRenderer;
import options.MediaList;
import options.ResolutionList;

/**
 * A print task over a document another app hands over through the intent API: the app draws
 * each part of each page itself, in dots of the printed page.
 */
public class DocumentLayout extends DriverCatalog {
    private final IDocument document;

    public DocumentLayout(IDocument document, String source) {
        super(source);
        this.document = document;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public List getOptions() {
        // The document offers no options of its own, so an empty list is returned.
        return Collections.emptyList();
    }

    @Override
    public String getId() {
        return "document";
    }

    @Override
    public String getType() {
        return "DOCUMENT";
    }

    /** A document whose app cannot be reached has no pages. */
    @Override
    protected void onRender(MediaList.MediaSize paper, ResolutionList.Resolution size, PreviewRenderer.TileRequest tileRequest) {
        int count;
        try {
            // getTotalPages is a cross-process call, so RemoteException is caught here and logged
            // rather than passed on.
            count = document.getTotalPages();
        } catch (RemoteException e) {
            AppLog.error(e);
            count = 0;
        }
        // Each page reports false and a part renderer that forwards the requested rectangle to
        // renderPart, so parts are fetched only when the renderer asks for them.
        tileRequest.requestTile(count, count, paper.height, (page, pageCallback) ->
                pageCallback.onPage(false, (left, top, right, bottom) -> renderPart(page, left, top, right, bottom)));
    }

    /** A part the app does not draw stays white. */
    private Bitmap renderPart(int page, int left, int top, int right, int bottom) {
        Bitmap bitmap = null;
        try {
            bitmap = document.renderPageFragment(page, new Rect(left, top, right, bottom));
        } catch (RemoteException e) {
            AppLog.error(e);
        }
        if (bitmap == null) {
            // The blank fallback is at least 1 by 1 pixel, because createBitmap rejects zero
            // sizes. For example, a rectangle with right equal to left still yields a bitmap 1
            // pixel wide.
            bitmap = Bitmap.createBitmap(Math.max(1, right - left), Math.max(1, bottom - top), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }
}
