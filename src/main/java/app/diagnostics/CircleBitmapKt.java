/*
 * Crops a bitmap to a centred circle. It takes the largest square that fits in the source and
 * paints a circle of that diameter with a clamped shader. The shader is shifted so the centre of
 * the source lands in the square. The source is recycled, so callers must not use the input
 * afterwards.
 */
package app.diagnostics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import kotlin.jvm.internal.Intrinsics;

public abstract class CircleBitmapKt {
    public static final Bitmap cropToCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int iMin = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Half the square's side serves as both the circle's centre coordinate and its radius.
        float f = iMin / 2.0f;
        // For a 300x200 source, iMin is 200, the x shift is 50 and the y shift is 0, so the middle
        // 200x200 region is kept.
        int width = (bitmap.getWidth() - iMin) / 2;
        int height = (bitmap.getHeight() - iMin) / 2;
        Bitmap.Config config = bitmap.getConfig();
        Intrinsics.checkNotNull(config);
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(iMin, iMin, config);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-width, -height);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        canvas.drawCircle(f, f, f, paint);
        // The input is recycled here, so only the returned bitmap is still valid after this call.
        bitmap.recycle();
        return bitmapCreateBitmap;
    }
}
