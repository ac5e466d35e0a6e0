/*
 * newInstance stores the default name in the fragment arguments, and onCreateDialog reads it back
 * into the name field. OK casts the activity to the listener, so an activity that does not
 * implement it makes the cast throw. Cancel has no listener and only closes the dialog.
 */
package nl.calteria.Declaree.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import nl.calteria.Declaree.R;

/**
 * Asks for the name of a new report, prefilled with a default name. OK hands the trimmed name to
 * the activity, which must implement OnReportNameEnteredListener.
 */
public class NewReportDialog extends DialogFragment {

    private static final String ARG_DEFAULT_NAME = "arg_default_name";

    public interface OnReportNameEnteredListener {
        void onReportNameEntered(String name);
    }

    /**
     * Kept in the arguments so that onCreateDialog can read the default name.
     */
    public static DialogFragment newInstance(String defaultName) {
        NewReportDialog dialog = new NewReportDialog();
        Bundle args = new Bundle();
        args.putString(ARG_DEFAULT_NAME, defaultName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_report, null);
        final EditText editName = (EditText) view.findViewById(R.id.editReprotName);
        editName.setText(getArguments().getString(ARG_DEFAULT_NAME));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.trips_report_name)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The name is only trimmed, so all-blank input reaches the listener as an
                    // empty string.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnReportNameEnteredListener) getActivity())
                                .onReportNameEntered(editName.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
