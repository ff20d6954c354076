package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.W_2;

/**
 * Static pass-throughs only; a bad resId or null context gets whatever the delegate does.
 */
public abstract class ThemeResources {
    public static ColorStateList loadColorStateList(Context context, int resId) {
        return F.a_2.d(context, resId);
    }
    public static Drawable loadDrawable(Context context, int resId) {
        return W_2.h().j(context, resId);
    }
}
