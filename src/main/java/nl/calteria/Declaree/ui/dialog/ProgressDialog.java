package nl.calteria.Declaree.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import nl.calteria.Declaree.R;

/**
 * An indeterminate "Loading" spinner. The caller shows it under a tag and dismisses it itself.
 */
public class ProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.Loading));
        return dialog;
    }
}
