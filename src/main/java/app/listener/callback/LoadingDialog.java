/*
 * Shows a progress dialog that cannot be cancelled while a query runs: onStart shows it, and
 * onFinish, onSuccess, onError, onCancel and onTimeout dismiss it. The dialog is built once by the
 * Context constructor. With the no-argument constructor, or a null context, the dialog stays null
 * and every callback does nothing.
 */
package app.listener.callback;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import app.listener.QueryCallback;
import com.spcprocloudhd.eyehd.R;

public class LoadingDialog implements QueryCallback {
    private Context context;
    private Dialog dialog;

    private void dismissDialog() {
        // Any exception thrown while dismissing is caught and printed, so a failed dismiss never
        // reaches the code that invoked the callback.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            // The custom layout is set after show(), so it replaces the default progress content
            // that ProgressDialog builds when it is first shown.
            dialog.setContentView(R.layout.custom_progress_dlg);
        }
    }

    public LoadingDialog() {

    }

    @Override
    public void onFinish() {
        dismissDialog();
    }

    @Override
    public void onStart() {
        showDialog();
    }

    @Override
    public void onSuccess(Object response) {
        dismissDialog();
    }

    public LoadingDialog(Context context) {
        this.context = context;
        if (this.context != null)
            createDialog(null);
    }

    @Override
    public void onError(Object response) {
        dismissDialog();
    }

    private void createDialog(String message) {
        // The null check keeps one dialog per instance, so showDialog and dismissDialog always act
        // on the same window.
        if (dialog == null) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            // Touches outside the dialog and the back key are both disabled, so only the query
            // callbacks close the dialog.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
        }
    }

    @Override
    public void onCancel(Object response) {
        dismissDialog();
    }

    @Override
    public void onTimeout(Object response) {
        dismissDialog();
    }

}
