/*
 * Shows a title and a message passed through newInstance. Both travel in the fragment's arguments,
 * so a dialog rebuilt after the activity is recreated still shows them.
 */
package nl.calteria.Declaree.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import nl.calteria.Declaree.R;

/**
 * A title and a message with one OK button, which only closes the dialog.
 */
public class SimpleMessageDialog extends DialogFragment {
    /**
     * Public tag for callers to pass when they show the dialog.
     */
    public static final String TAG = "SimpleMessageDialog";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /**
     * Arguments are used rather than fields because the system restores them when it recreates the
     * fragment through its no-argument constructor.
     */
    public static DialogFragment newInstance(String title, String message) {
        SimpleMessageDialog dialog = new SimpleMessageDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
