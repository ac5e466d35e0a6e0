/*
 * Shows a list dialog of VAT rates with a final "multiple" entry and reports the choice to the
 * hosting BillDetailActivity. newInstance supplies the activity and the rates, and if the system
 * recreates the fragment without them, onCreateDialog reloads both. vatItems builds the rate
 * labels and leaves one empty slot, which onCreateDialog fills with the "multiple" label.
 */
package nl.calteria.Declaree.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.ui.activity.BillDetailActivity;

public class VatDialogFragment extends DialogFragment {
	private BillDetailActivity activity;
	private List<Vat> vatList;

	public static VatDialogFragment newInstance(BillDetailActivity activity, List<Vat> vatList) {
		VatDialogFragment f = new VatDialogFragment();
		f.activity = activity;
		f.vatList = vatList;

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (vatList == null) {
			// Recreated by the system without newInstance: the hosting screen and the user's rates.
			activity = (BillDetailActivity) getActivity();
			vatList = Preferences.getUser(getActivity()).getEnabledVats();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.pick_a_vat);

		// vatItems with extra 1 returns size + 1 slots, so the last index is the "multiple" entry.
		// For rates 21 and 0 the items are "21%", the None label, then "multiple".
		final int arrayLength = vatList.size() + 1;
		CharSequence[] items = vatItems(getActivity(), vatList, 1);

		items[arrayLength - 1] = getString(R.string.multiple);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activity != null) {
					// Indexes below the list size map straight to a rate, and the only other
					// index, the last, opens the multiple-rate screen. With two rates, which 2
					// opens it.
					if (which < vatList.size()) {
						Vat vat = vatList.get(which);
						activity.onVatSelected(vat);
					} else {
						activity.startMultipleVatActivity();
					}
				}
			}
		});

		return builder.create();
	}

	/**
	 * A label for each rate ("21%", or None for 0%), followed by extra empty places.
	 */
	static CharSequence[] vatItems(Context context, List<Vat> vatList, int extra) {
		CharSequence[] items = new CharSequence[vatList.size() + extra];
		for (int i = 0; i < vatList.size(); i++) {
			Vat vat = vatList.get(i);
			if (vat.getPercentage() != 0) {
				items[i] = vat.getPercentage() + "%";
			} else {
				items[i] = context.getString(R.string.None);
			}
		}
		return items;
	}
}
