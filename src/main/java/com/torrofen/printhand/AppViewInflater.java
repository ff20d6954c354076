/*
 * Hooks into AppCompat view creation during layout inflation. Exactly one tag name is answered
 * with app.menu.ButtonBarLayout, built from the same context and attributes, and every other name
 * goes to the Material inflater unchanged.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.theme.MaterialComponentsViewInflater;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.menu.ButtonBarLayout;

/**
 * Inflater that replaces the AppCompat ButtonBarLayout tag with the app's own layout class.
 */
public final class AppViewInflater extends MaterialComponentsViewInflater {
    private static final  AppViewInflater.Companion companion = new AppViewInflater.Companion(null);

    @Override
    protected View createView(Context context, String name, AttributeSet attributeSet) {
       // Each argument is checked first, so a null one raises an exception before any view is
       // created.
       Intrinsics.checkNotNullParameter(context, "context");
       Intrinsics.checkNotNullParameter(name, "name");
       Intrinsics.checkNotNullParameter(attributeSet, "attrs");
       // The comparison is exact on the fully qualified name, so any other spelling of the tag
       // falls through to the superclass.
       if (Intrinsics.areEqual(name, "androidx.appcompat.widget.ButtonBarLayout")) {
           return new ButtonBarLayout(context, attributeSet);
       }
       return super.createView(context, name, attributeSet);
    }

    private static final class Companion {
       public Companion(DefaultConstructorMarker marker) {
          this();
       }

       private Companion() {
       }
    }
}
