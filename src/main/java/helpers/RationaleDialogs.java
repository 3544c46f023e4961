package helpers;

import android.content.Context;
import android.content.DialogInterface;

import android.app.AlertDialog;

/** The dialog that explains a permission before the system asks for it. */
public class RationaleDialogs {

    /** OK runs onConfirm (which launches the request); Cancel only closes the dialog. */
    public static void show(Context context, String title, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
