package nl.calteria.Declaree.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Vat;

/**
 * Lists the VAT rates to pick one from. The picked rate goes to the activity, which must
 * implement Interface.
 */
public class SingleVatDialogFragment extends DialogFragment {
	private List<Vat> vatList;

	public interface Interface {
		void onVatSelected(Vat vat);
	}

	public static SingleVatDialogFragment newInstance(List<Vat> vatList) {
		SingleVatDialogFragment f = new SingleVatDialogFragment();
		f.vatList = vatList;

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (vatList == null) {
			// Recreated by the system without newInstance: the user's rates, as the screen gives them.
			vatList = Preferences.getUser(getActivity()).getVatList();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.pick_a_vat);

		CharSequence[] items = VatDialogFragment.vatItems(getActivity(), vatList, 0);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Vat vat = vatList.get(which);
				((Interface) getActivity()).onVatSelected(vat);
			}
		});

		return builder.create();
	}
}
