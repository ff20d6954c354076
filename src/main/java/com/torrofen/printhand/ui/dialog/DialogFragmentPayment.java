/*
 * Builds an upgrade dialog whose Buy button opens the purchase screen with a source label for the
 * purchase.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.R;

/**
 * The payment offer of the upgrade prompt: Buy opens the purchase screen, which names the source
 * the dialog was shown for (else the tag it was shown under) as the purchase's source.
 */
public class DialogFragmentPayment extends DialogFragment {

	/**
	 * The source travels in the arguments, so it is still there after the dialog is recreated.
	 */
	public static void show(String source, FragmentManager manager, String tag) {
		DialogFragmentPayment dialog = new DialogFragmentPayment();
		Bundle args = new Bundle();
		args.putString("source", source);
		dialog.setArguments(args);
		dialog.show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upgrade)
				.setMessage(R.string.payment_text)
				.setPositiveButton(R.string.buy_premium, (dialog, which) ->
						PurchaseActivity.launchWithSource(requireActivity(), getArguments() != null
								? getArguments().getString("source") : String.valueOf(getTag())))
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
