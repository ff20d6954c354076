/*
 * Shows a bottom sheet with a title, a body text, an optional link button and a close button.
 * Companion.show packs the three values into the fragment arguments, and onViewCreated reads them
 * back under the same keys "title", "body" and "url", so those keys must stay in step. The sheet
 * opens fully expanded and bottom inset padding is applied to the root view. The link opens
 * through openInBrowser, and the close button dismisses the fragment.
 */
package com.torrofen.printhand;

import androidx.core.os.BundleKt;

import kotlin.TuplesKt;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.layoutIds;
import app.viewIds;

import kotlin.text.StringsKt;

import app.diagnostics.BrowserLauncherKt;

public final class PrinterTypeInfoDialog extends BottomSheetDialogFragment {
    public static final PrinterTypeInfoDialog.Companion companion = new PrinterTypeInfoDialog.Companion(null);

    public PrinterTypeInfoDialog() {
       // The layout id given to the superclass constructor is inflated as the fragment's view, so
       // no onCreateView override is needed.
       super(layoutIds.dialog_printer_type_info);
    }

    private static final void openUrl(String url, PrinterTypeInfoDialog fragment, View v) {
       // A null url does nothing here; onViewCreated passes null for a blank url, and in that case
       // the button is also hidden.
       if (url != null) {
          FragmentActivity activity = fragment.requireActivity();
          Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
          BrowserLauncherKt.openInBrowser(activity, Uri.parse(url));
      }

    }

    private static final void dismiss(PrinterTypeInfoDialog dialog, View v) {
       dialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       BottomSheetDialog sheet;
       Intrinsics.checkNotNullParameter(view, "view");
       super.onViewCreated(view, savedInstanceState);
       Dialog dialog = this.getDialog();
       // getDialog can return null or a dialog of another kind, and in either case the sheet setup
       // below is skipped.
       if (dialog instanceof BottomSheetDialog) {
          sheet = (BottomSheetDialog)dialog;
      } else {
          sheet = null;
      }
      
      if (sheet != null) {
          BottomSheetBehavior behavior = sheet.getBehavior();
          if (behavior != null) {
             behavior.setSkipCollapsed(true);
             // State 3 is BottomSheetBehavior.STATE_EXPANDED; together with skipCollapsed, the
             // sheet opens at full height and a downward drag goes straight to hidden instead of
             // stopping at a collapsed height.
             behavior.setState(3);
         }
      }
      
       BaseActivity.Companion.applyBottomInsetPadding((ViewGroup)view);
       // requireArguments throws if the fragment was created without arguments, so the dialog must
       // be opened through Companion.show or given the same bundle.
       Bundle args = this.requireArguments();
       Intrinsics.checkNotNullExpressionValue(args, "requireArguments(...)");
       ((TextView)view.findViewById(viewIds.title)).setText(args.getCharSequence("title"));
       ((TextView)view.findViewById(viewIds.body)).setText(args.getCharSequence("body"));
       boolean noUrl;
       String url = args.getString("url");
       // A missing, empty or whitespace-only url counts as none; for example, "  " becomes null
       // and noUrl is set to true.
       if (url != null && !StringsKt.isBlank(url)) noUrl = false;
       else {
          url = null;
          noUrl = true;
      }

       Button urlButton = (Button)view.findViewById(viewIds.url_button);
       Intrinsics.checkNotNull(urlButton);
       // noUrl ^ true equals !noUrl, and 0 and 8 are View.VISIBLE and View.GONE, so without a url
       // the button takes no space.
       urlButton.setVisibility(noUrl ^ true ? 0 : 8);
       // The lambda needs an effectively final copy, because url may be reassigned above.
       String finalUrl = url;
       urlButton.setOnClickListener(v -> openUrl(finalUrl, this, v));
      
      Button closeButton = (Button)view.findViewById(viewIds.close_button);
      closeButton.setOnClickListener(v -> dismiss(this, v));
    }

    public static final class Companion {
       public Companion(DefaultConstructorMarker marker) {
          this();
       }

       private Companion() {
       }

       public final void show(FragmentManager fragmentManager, CharSequence title, CharSequence body, String url) {
          Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
          Intrinsics.checkNotNullParameter(title, "title");
          Intrinsics.checkNotNullParameter(body, "body");
          // A new dialog is created only when findFragmentByTag returns null for the same tag show uses, so
          // repeated calls don't stack copies.
          if (fragmentManager.findFragmentByTag("printer_type_info") == null) {
             PrinterTypeInfoDialog dialog = new PrinterTypeInfoDialog();
             // url may be null here; bundleOf stores it as a null entry, getString later returns
             // null, and the button is then hidden.
             dialog.setArguments(BundleKt.bundleOf(TuplesKt.to("title", title), TuplesKt.to("body", body), TuplesKt.to("url", url)));
             dialog.show(fragmentManager, "printer_type_info");
         }
      
       }
    }
}
