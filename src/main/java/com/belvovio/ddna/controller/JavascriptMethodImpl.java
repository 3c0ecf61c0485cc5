/*
 * Runs file verification for a JavaScript-facing interface as a chain of asynchronous tasks. The
 * file is downloaded into app storage, checked with Verifier, rendered into a PDF report, and the
 * report is uploaded; each step starts from the previous task's completion callback. Outcomes go
 * to the caller's listener, except a file that fails verification, which is shown on the activity
 * itself. The method returns as soon as the download is queued, before any of this has happened.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import com.belvovio.ddna.R;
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

public class JavascriptMethodImpl extends JavascriptMethodInterface {

    /**
     * Serves as the Context for tasks and string resources, and as a TaskActivity on a
     * verification failure; it is set only in the constructor.
     */
    private Activity context;

    public JavascriptMethodImpl(Activity context) {
        super();
        this.context = context;
    }

    /**
     * Returns -1 when there is no context and 0 once the download has started. Success or a
     * download, report or upload failure is reported later through listener; a file that fails verification
     * is reported with showMessage instead.
     */
    @Override
    public int verifyFile(String uid, final String filename, final String uploadUrl, final JavascriptMethodListener listener) {
        if (context == null) {
            return -1;
        }

        // Only the last path segment of filename is kept as the local name. For example,
        // "/docs/contract.pdf" becomes "contract.pdf" inside app storage.
        Uri selectedFileToVerifyUri = Uri.fromFile(new File(filename));

        final File inputFileToVerifyTemp = FileUtils.getFilePathFromStorage(selectedFileToVerifyUri.getLastPathSegment(), context.getApplicationContext());
        //download file to verify
        HttpDownloadTask downloadTask = new HttpDownloadTask(context, context.getString(R.string.download_file));
        downloadTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {

            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // The task result value is a Long where 0 means success; any other value takes the
                // failure branch.
                Long downloadResult = (Long) result.getValue();

                if (0 == downloadResult) {

                    Uri fileToVerifyUri = Uri.fromFile(inputFileToVerifyTemp);
                    Verifier verifier = new Verifier(context);
                    // Verification runs on the downloaded local copy; a null result means the file
                    // is not valid and no report is made.
                    QDigitSign toVerify = verifier.verifyFile(fileToVerifyUri, true);
                    // The renderer reads origFilename and filedigest from the verifier, so it is
                    // built only after verifyFile has run.
                    VerifyPDFRenderer pdfRenderer = new VerifyPDFRenderer(context, verifier.origFilename, verifier.filedigest);
                    // On the invalid-file path the context is cast to TaskActivity to show the
                    // message, so the constructor must get a TaskActivity. The listener receives
                    // no callback on that path.
                    if (toVerify != null) {
                        File outFilereport;

                        PdfDocument pdfDocument;
                        try {
                            pdfDocument = pdfRenderer.render(toVerify);

                            // The report gets a unique "verify-" name with a ".pdf" suffix in the
                            // external cache directory, so repeated verifications do not overwrite
                            // one another.
                            outFilereport = File.createTempFile("verify-", ".pdf", context.getExternalCacheDir());
                            outFilereport.createNewFile();
                            FileOutputStream outReport = new FileOutputStream(outFilereport);

                            pdfDocument.writeTo(outReport);
                            outReport.close();
                            // The document is closed after writeTo, so its page resources are
                            // released before the upload starts.
                            pdfDocument.close();

                            HttpUploadTask uploadTask = new HttpUploadTask(context, context.getString(R.string.sending_verify_report));
                            uploadTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {

                                @Override
                                public void taskCompleted(AsyncTaskResult result) {
                                    Long uploadResult = (Long) result.getValue();
                                    if (0 == uploadResult) {
                                        listener.onSuccess();
                                    } else {
                                        listener.onError(context.getString(R.string.report_upload_failed));
                                    }
                                }
                            });
                            // The upload task takes the report path and the target URL in that
                            // order, and its Long result selects onSuccess or onError.
                            uploadTask.execute(outFilereport.getAbsolutePath(), uploadUrl);

                        } catch (ParseException | FileNotFoundException e) {
                            e.printStackTrace();
                            // Rendering and file-writing failures are reported with the same
                            // message as a failed upload.
                            listener.onError(context.getString(R.string.report_upload_failed));
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onError(context.getString(R.string.report_upload_failed));
                        }

                    } else {
                        ((TaskActivity) context).showMessage(String.format(context.getString(R.string.file_not_valid_label), verifier.origFilename), true);
                    }

                } else {
                    listener.onError(context.getString(R.string.file_download_failed));
                    // After the listener is told of the failed download, the local target file is
                    // removed.
                    inputFileToVerifyTemp.delete();
                }
            }
        });

        // The arguments are the source named by filename and the local destination path.
        // Everything above runs later, in the completion callback.
        downloadTask.execute(filename, inputFileToVerifyTemp.getAbsolutePath());

        return 0;
    }
}
