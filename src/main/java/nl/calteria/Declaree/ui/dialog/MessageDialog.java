/*
 * A two-button AlertDialog whose fields are filled straight into the instance by its Builder. Only
 * the buttons given text are added, and both share one click listener that picks the callback by
 * which button was pressed. The action id and data set on the Builder are read back by the
 * listener through getActionId and getData, so one listener can serve several dialogs.
 */
package nl.calteria.Declaree.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

/**
 * A question with up to two buttons. A click is told to the target fragment when one is set, else
 * to the activity, both as a MessageDialogListener; the dialog then closes itself.
 */
public class MessageDialog extends DialogFragment {
    /**
     * Action id of a dialog whose Builder never called setActionID.
     */
    public static final int NO_ACTION = -1;

    /**
     * Lets a listener that shows several dialogs tell which one was answered.
     */
    private int mActionId = NO_ACTION;
    private String mTitle;
    private String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    /**
     * Any value the caller attaches to read back in the callback, for instance the item a question
     * is about.
     */
    private Serializable mData;

    public interface MessageDialogListener {
        void onPositiveButtonClick(MessageDialog dialogFragment);

        void onNegativeButtonClick(MessageDialog dialogFragment);
    }

    public int getActionId() {
        return mActionId;
    }

    public Serializable getData() {
        return mData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target fragment is preferred over the activity. If the chosen one does not
                // implement MessageDialogListener, the click is ignored.
                Object target = getTargetFragment() != null ? getTargetFragment() : getActivity();
                if (!(target instanceof MessageDialogListener)) {
                    return;
                }
                // Only a positive or a negative button can exist, so every other value goes to
                // onNegativeButtonClick.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((MessageDialogListener) target).onPositiveButtonClick(MessageDialog.this);
                } else {
                    ((MessageDialogListener) target).onNegativeButtonClick(MessageDialog.this);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage);
        // Null text means no button, so a dialog built without either text has no buttons at all.
        if (mPositiveButton != null) {
            builder.setPositiveButton(mPositiveButton, onClick);
        }
        if (mNegativeButton != null) {
            builder.setNegativeButton(mNegativeButton, onClick);
        }
        return builder.create();
    }

    public static class Builder {
        /**
         * Each Builder holds one instance and build returns it, so calling build twice gives the
         * same dialog.
         */
        private final MessageDialog mDialog = new MessageDialog();

        public Builder setActionID(int actionId) {
            mDialog.mActionId = actionId;
            return this;
        }

        public Builder setTitle(String title) {
            mDialog.mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mDialog.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mDialog.mPositiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            mDialog.mNegativeButton = text;
            return this;
        }

        public Builder setData(Serializable data) {
            mDialog.mData = data;
            return this;
        }

        public Builder setTargetFragment(Fragment fragment) {
            // The request code is always 0; the target is used only to pick who receives the
            // click.
            mDialog.setTargetFragment(fragment, 0);
            return this;
        }

        public MessageDialog build() {
            return mDialog;
        }
    }
}
