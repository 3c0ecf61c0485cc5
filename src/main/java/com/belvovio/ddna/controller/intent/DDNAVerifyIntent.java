/*
 * Takes a JSON request naming a remote signed file and an upload destination, downloads the file,
 * verifies its signatures and uploads a PDF report of the result. verifyDocument parses the
 * request and starts an HttpDownloadTask. Its callback runs Verifier, renders the returned
 * QDigitSign with VerifyPDFRenderer into a temporary PDF, and starts an HttpUploadTask for it.
 * Messages go to the listener, except when verification returns no document; then the activity
 * shows the message itself.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.Verifier;
import com.belvovio.ddna.controller.VerifyPDFRenderer;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.task.HttpUploadTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.bit4signtool.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.view.TaskActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the functionality of verifying intents.
 */

public class DDNAVerifyIntent implements VerifyIntent {
    private static final String INPUT_FILE = "input_file";
    private static final String OUTPUT_FILE = "output_url";

    @Override
    public void verifyDocument(final Activity context, String info, final OnIntentCompleteListener listener) {
        try {
            JSONObject settings = new JSONObject(info);
            // Either key is enough to get past this test; if one is missing, getString throws
            // JSONException and the catch at the end reports invalid_input_json.
            if (settings.has(INPUT_FILE) || settings.has(OUTPUT_FILE)) {
                final String fileToVerifyPath = settings.getString(INPUT_FILE);
                final String outputFile = settings.getString(OUTPUT_FILE);

                /*
                 * Download the file to verify
                 */
                final String fileName = Uri.fromFile(new File(fileToVerifyPath)).getLastPathSegment();
                // The download goes to app storage through FileUtils; no free-space check is made
                // first.
                final File localInputFile = FileUtils.getFilePathFromStorage(fileName, context
                        .getApplicationContext());
                HttpDownloadTask task = new HttpDownloadTask(context, context.getString(R.string.download_file));
                task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Long>() {
                    @Override
                    public void taskCompleted(AsyncTaskResult<Long> value) {
                        // A download result of 0 means success.
                        if (0 == value.getValue()) {
                            Uri fileToVerify = Uri.fromFile(localInputFile);

                        /*
                         * Verify file.
                         */
                            Verifier v = new Verifier(context);
                            QDigitSign document = v.verifyFile(fileToVerify, true);

                        /*
                         * Generate report
                         */
                            VerifyPDFRenderer renderer = new VerifyPDFRenderer(context, v.origFilename, v.filedigest);
                            if (document != null) {
                                try {
                                    PdfDocument pdf = renderer.render(document);

                                    // createTempFile already creates the file with a unique name,
                                    // so the createNewFile call below returns false and changes
                                    // nothing.
                                    final File outputVerifyReport = File.createTempFile("verify-", ".pdf", context
                                            .getExternalCacheDir());
                                    outputVerifyReport.createNewFile();

                                    // The stream is closed before the upload starts so the report
                                    // is fully written to disk when HttpUploadTask reads it.
                                    FileOutputStream fos = new FileOutputStream(outputVerifyReport);
                                    pdf.writeTo(fos);
                                    fos.close();
                                    pdf.close();
                                /*
                                 * Upload file
                                 */
                                    String message = context.getString(R.string.sending_verify_report);
                                    HttpUploadTask uploadTask = new HttpUploadTask(context, message);
                                    uploadTask.setTaskCompletedListener(new CryptokiAsyncTask
                                            .OnTaskCompletedListener<Long>() {
                                        @Override
                                        public void taskCompleted(AsyncTaskResult<Long> value) {
                                            // Unlike the sign intent, success here passes a
                                            // non-null text, report_upload_succeeded, to the
                                            // listener.
                                            if (0 == value.getValue()) {
                                                listener.onComplete(context.getString(R.string
                                                        .report_upload_succeeded));
                                            } else {
                                                listener.onComplete(context.getString(R.string
                                                        .report_upload_failed));
                                            }
                                        }
                                    });
                                    uploadTask.execute(outputVerifyReport.getAbsolutePath(), outputFile);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    listener.onComplete(context.getString(R.string.report_upload_failed));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    listener.onComplete(context.getString(R.string.report_upload_failed));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    listener.onComplete(context.getString(R.string.report_upload_failed));
                                }
                            } else {
                                ((TaskActivity) context).showMessage(String.format(context.getString(R.string
                                        .file_not_valid_label), v.origFilename), true);
                            }
                        } else {
                            listener.onComplete(context.getString(R.string.file_download_failed));
                            // The partial download is removed before the failure is reported.
                            localInputFile.delete();
                        }
                    }
                });
                // Source path first, local destination second, as in the sign intent.
                task.execute(fileToVerifyPath, localInputFile.getAbsolutePath());
            } else {
                listener.onComplete(context.getString(R.string.invalid_input_json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onComplete(context.getString(R.string.invalid_input_json));
        }
    }
}
