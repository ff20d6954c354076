package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.R;

/**
 * The payment offer of the upgrade prompt: Buy opens the purchase screen, which names the tag the
 * dialog was shown under as the purchase's source.
 */
public class DialogFragmentPayment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upgrade)
				.setMessage(R.string.payment_text)
				.setPositiveButton(R.string.buy_premium, (dialog, which) ->
						PurchaseActivity.launchWithSource(requireActivity(), String.valueOf(getTag())))
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
