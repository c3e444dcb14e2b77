/*
 * Lets the channel dialog report a confirmed add, or an edit of a given channel id.
 */
package com.zenritec.simpleradioplayer.interfaces;

import android.content.DialogInterface;

public interface IAddEditChannelDialogListener {

    void onDialogAddPositiveClick(DialogInterface dialog);
    void onDialogEditPositiveClick(long id, DialogInterface dialog);

}
