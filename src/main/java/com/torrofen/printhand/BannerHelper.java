/*
 * Fills in a banner layout found under a root view: the banner kind picks the tint color and icon,
 * and resource ids supply the title, an optional detail line and up to two buttons. Each part that
 * gets a null argument is hidden, and the divider is hidden on every call. Button clicks call the
 * supplied callbacks, if there are any. setMessage can then replace the detail line with arbitrary
 * text. All of this runs through the single INSTANCE.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.menu.colorIds;
import app.menu.drawableIds;
import app.menu.viewIds;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BannerHelper {

    public enum BannerKind { WARNING, ERROR, INFO, SUCCESS }

    public static final BannerHelper INSTANCE = new BannerHelper();

    private BannerHelper() {}

    public final void showMessage(@NotNull View root, @NotNull BannerKind kind, int messageRes, @Nullable Integer detailRes, @Nullable Integer primaryRes, @Nullable Integer secondaryRes, @Nullable Function0 secondaryListener, @Nullable Function0 primaryListener) {
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Context ctx = root.getContext();
        // The switch covers all four kinds, so each kind resolves to exactly one color resource.
        int titleColor = ContextCompat.getColor(ctx, switch (kind) {
                case WARNING -> colorIds.colorWarning;
                case ERROR -> colorIds.colorError;
                case INFO -> colorIds.colorInfo;
                case SUCCESS -> colorIds.colorSuccess;
        });
        ImageView icon = root.findViewById(viewIds.viewIcon);
        // INFO and SUCCESS have their own drawables, while WARNING and ERROR share the alert
        // drawable; the color chosen above is applied only as the icon tint, not to the title
        // text.
        icon.setImageResource(kind == BannerKind.INFO ? drawableIds.drawableInfo : kind == BannerKind.SUCCESS ? drawableIds.drawableSuccess : drawableIds.drawableAlert);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(titleColor));

        ((TextView) root.findViewById(viewIds.viewTitle)).setText(messageRes);

        TextView messageView = root.findViewById(viewIds.viewMessage);
        Intrinsics.checkNotNull(messageView);
        // When detailRes is null the view is only hidden and its text is left as is, so text from
        // an earlier call stays in the hidden view.
        messageView.setVisibility(detailRes != null ? View.VISIBLE : View.GONE);
        if (detailRes != null) messageView.setText(detailRes.intValue());

        Button primaryButton = root.findViewById(viewIds.viewButtonPrimary);
        Intrinsics.checkNotNull(primaryButton);
        primaryButton.setVisibility(primaryRes != null ? View.VISIBLE : View.GONE);
        if (primaryRes != null) primaryButton.setText(primaryRes.intValue());
        // The listener is attached even when the button is hidden, and it replaces any listener
        // set by an earlier call; a null callback makes the click do nothing.
        primaryButton.setOnClickListener(v -> invokeFirstAction(primaryListener, v));

        View viewDivider = root.findViewById(viewIds.viewDivider);
        Intrinsics.checkNotNullExpressionValue(viewDivider, "findViewById(...)");
        // The divider is hidden on every call, whichever buttons are shown.
        viewDivider.setVisibility(View.GONE);

        Button secondaryButton = root.findViewById(viewIds.viewButtonSecondary);
        Intrinsics.checkNotNull(secondaryButton);
        secondaryButton.setVisibility(secondaryRes != null ? View.VISIBLE : View.GONE);
        if (secondaryRes != null) secondaryButton.setText(secondaryRes.intValue());
        secondaryButton.setOnClickListener(v -> invokeSecondAction(secondaryListener, v));
    }

    // Bits in mask mark the optional arguments that fall back to null.
    public static /* synthetic */ void showMessage$default(BannerHelper bannerHelper, View view, BannerKind bannerKind, int messageRes, Integer detailRes, Integer primaryRes, Integer secondaryRes, Function0 secondaryListener, Function0 primaryListener, int mask, Object marker) {
        // For example, mask 24 (8 | 16) drops detailRes and primaryRes, so the banner shows no
        // detail line and no primary button; root, kind and messageRes are never masked.
        bannerHelper.showMessage(view, bannerKind, messageRes, (mask & 8) != 0 ? null : detailRes, (mask & 16) != 0 ? null : primaryRes, (mask & 32) != 0 ? null : secondaryRes, (mask & 64) != 0 ? null : secondaryListener, (mask & 128) != 0 ? null : primaryListener);
    }

    /**
     * Takes plain text rather than a resource id, so it can update a banner already set up by
     * showMessage; the line is hidden when the text is null or has length 0, but the text is still
     * assigned.
     */
    public final void setMessage(@NotNull View root, @Nullable CharSequence message) {
        Intrinsics.checkNotNullParameter(root, "root");
        TextView messageView = root.findViewById(viewIds.viewMessage);
        Intrinsics.checkNotNull(messageView);
        messageView.setVisibility((message == null || message.length() == 0) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * The clicked view is ignored; a null listener makes this a no-op.
     */
    private static final void invokeFirstAction(Function0 listener, View v) {
        if (listener != null) listener.invoke();
    }

    private static final void invokeSecondAction(Function0 listener, View v) {
        if (listener != null) listener.invoke();
    }
}
