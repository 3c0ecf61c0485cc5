package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.belvovio.ddna.view.CustomProgressDialog;

/**
 * Background task of the app: shows a progress dialog with the given message while it runs and
 * hands its AsyncTaskResult to the OnTaskCompletedListener on the main thread.
 */
public abstract class CryptokiAsyncTask<P, T> extends AsyncTask<P, Void, AsyncTaskResult<T>> {

    public interface OnTaskCompletedListener<T> {
        void taskCompleted(AsyncTaskResult<T> result);
    }

    private final Activity context;
    private final String progressMessage;
    private CustomProgressDialog progressDialog;
    private OnTaskCompletedListener listener;

    public CryptokiAsyncTask(Activity activity, String progressMessage) {
        this.context = activity;
        this.progressMessage = progressMessage;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Raw on purpose: callers hand in listeners typed on what they read from the value.
     */
    public void setTaskCompletedListener(OnTaskCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    protected abstract AsyncTaskResult<T> doInBackground(P... params);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A task may be started from a thread without a looper (a signature asked for by the
        // WebView), so the dialog is always shown on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressMessage == null || context.isFinishing()) return;
                progressDialog = new CustomProgressDialog(context);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(progressMessage);
                progressDialog.show();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(AsyncTaskResult<T> result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.taskCompleted(result);
        }
    }
}
