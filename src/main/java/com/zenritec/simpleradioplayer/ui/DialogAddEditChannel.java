/*
 * Shows a dialog for adding a channel or editing an existing one. The host activity must implement
 * IAddEditChannelDialogListener; on the positive button it receives the dialog and reads the field
 * values itself. Edit mode is decided in onAttach from the arguments: a channel id above zero
 * means edit, and the stored URL and name are then filled into the fields when the dialog is
 * built.
 */
package com.zenritec.simpleradioplayer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.zenritec.simpleradioplayer.R;
import com.zenritec.simpleradioplayer.containers.Const;
import com.zenritec.simpleradioplayer.interfaces.IAddEditChannelDialogListener;

public class DialogAddEditChannel extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String FRAGMENT_TAG = "simpleradioplayer.DialogAddChannel";

    /**
     * Set in onAttach, which runs before onCreateDialog and before any click.
     */
    private IAddEditChannelDialogListener addChannelDialogListener;

    /**
     * Stays false when no arguments are set, as when the drawer's add button opens the dialog.
     */
    private boolean isEditMode = false;

    private long channelId;
    private String channelUrl;
    private String channelName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            addChannelDialogListener = (IAddEditChannelDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so the missing interface is plain from
            // the crash.
            throw new ClassCastException(activity.toString() +
                    " must implement IAddChannelDialogListener.");
        }

        Bundle args = getArguments();
        if (args != null) {

            // Missing keys fall back to 0 and empty strings, so an empty Bundle from a failed
            // lookup gives id 0 and add mode.
            channelId = args.getLong(Const.CHANNEL_ID_KEY, 0L);
            channelUrl = args.getString(Const.CHANNEL_URL_KEY, "");
            channelName = args.getString(Const.CHANNEL_NAME_KEY, "");

            // SQLite autoincrement ids start at 1, so an id of 0 is read as meaning no existing
            // channel.
            if (channelId > 0L) {
                isEditMode = true;
            }

        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_channel_add_edit, null);

        builder.setView(view)
                .setNegativeButton(R.string.cancel, this);

        // Edit mode changes only the button label and the title and fills in the fields; the
        // layout is the same as in add mode.
        if (isEditMode) {
            builder.setPositiveButton(R.string.save, this)
                    .setTitle(R.string.edit_channel_title);

            ((EditText) view.findViewById(R.id.etChannelUrl)).setText(channelUrl);
            ((EditText) view.findViewById(R.id.etChannelName)).setText(channelName);

        } else {
            builder.setPositiveButton(R.string.add, this)
                    .setTitle(R.string.add_channel_title);
        }

        return builder.create();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only the positive button is handled here; for cancel the AlertDialog simply dismisses
        // itself.
        switch (which) {

            case Dialog.BUTTON_POSITIVE:

                if (isEditMode) {
                    // The dialog itself is passed on, so the listener reads the edited text
                    // straight from its views.
                    addChannelDialogListener.onDialogEditPositiveClick(channelId, dialog);
                } else {
                    addChannelDialogListener.onDialogAddPositiveClick(dialog);
                }

                break;

        }

    }
}
