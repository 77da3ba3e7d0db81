/*
 * Confirmation dialog fragment whose title, message and button texts are string resource ids
 * passed through newInstance. The caller sets the OK and cancel listeners before showing it, and
 * onCreateDialog wires them to the positive and negative buttons.
 */
package net.selvavik.Netlogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * タイトル、メッセージ、OK・キャンセルボタンの確認ダイアログ(文字列はリソースID)
 */
public class OkCancelDialog extends DialogFragment {
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;

    /**
     * The ids go into the arguments Bundle, which the fragment keeps across recreation.
     */
    public static OkCancelDialog newInstance(int title, int message, int ok, int cancel) {
        OkCancelDialog dialog = new OkCancelDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("ok", ok);
        args.putInt("cancel", cancel);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A null listener leaves the button only closing the dialog.
     */
    public void setOnOkClickListener(DialogInterface.OnClickListener listener) {
        okListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // 起動時の確認はボタンでしか閉じない(閉じると起動処理が止まる)
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("ok"), okListener)
                .setNegativeButton(args.getInt("cancel"), cancelListener)
                .create();
    }
}
