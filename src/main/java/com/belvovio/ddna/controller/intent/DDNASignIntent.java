/*
 * Takes a JSON request naming a remote input file and an upload destination, then downloads the
 * file into the app cache, signs it as CAdES, PAdES or XAdES and uploads the signed result.
 * signDocument reads the request and checks free space, then starts an HttpDownloadTask. Its
 * callback builds a SignatureConfiguration and, for an NFC profile inside an NFCActivity, first
 * waits for a smartcard with WaitForNFCTask. performSignFileTask runs SignFileTask and, on
 * success, an HttpUploadTask. Each stage starts the next from its completion callback, and every
 * failure ends the chain with a message passed to the listener.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.HttpDownloadTask;
import com.belvovio.ddna.controller.task.HttpUploadTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.view.NFCActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the functionality of signing intents.
 */

public class DDNASignIntent implements SignIntent {
    private static final String INPUT_FILE = "input_file";
    private static final String OUTPUT_FILE = "output_url";
    private static final String SIGN_WITH_TIMESTAMP_KEY = "timestamp";
    private static final String SIGN_FORMAT = "sign_format";
    private static final String GRAPHIC_SIGNATURE = "graphics";
    private static final String GRAPHIC_SIGNATURE_POS_X = "position_x";
    private static final String GRAPHIC_SIGNATURE_POS_Y = "position_y";
    private static final String GRAPHIC_SIGNATURE_WIDTH_PX = "width_px";
    private static final String GRAPHIC_SIGNATURE_HEIGHT_PX = "height_px";
    private static final String GRAPHIC_SIGNATURE_PAGE = "page";
    /**
     * One instance per DDNASignIntent object, so every signing on the same object that includes
     * graphics attaches and overwrites this same GraphicSignatureInfo.
     */
    private SignatureConfiguration.GraphicSignatureInfo graphicSignatureInfo = new SignatureConfiguration.GraphicSignatureInfo();

    @Override
    public void signDocument(final Activity context, String info, String pin, final OnIntentCompleteListener
            listener) {
        try {
            JSONObject settings = new JSONObject(info);
            // Only a request lacking both keys is rejected here; if just one is missing, the
            // getString call below throws JSONException and the outer catch reports the same
            // invalid_input_json message.
            if (!settings.has(INPUT_FILE) && !settings.has(OUTPUT_FILE)) {
                listener.onComplete(context.getString(R.string.invalid_input_json), null);
            } else {
                String filePath = settings.getString(INPUT_FILE);
                final String outputFile = settings.getString(OUTPUT_FILE);
                /*
                 * timestamp is not mandatory. Default is false.
                 */
                final String signFormat = settings.has(SIGN_FORMAT) ? settings.getString(SIGN_FORMAT) : "CADES";
                // Absent or non-boolean values give false, so a request without "timestamp" signs
                // without a timestamp.
                final boolean signWithTimestamp = settings.optBoolean(SIGN_WITH_TIMESTAMP_KEY, false);
                final boolean hasGraphicSignature = settings.has(GRAPHIC_SIGNATURE);
                final File fileToSign = new File(filePath);

                // The requested file's length is doubled and must stay below the free space, e.g.
                // a 10 MB file needs more than 20 MB free; otherwise low_free_space is reported
                // and nothing is downloaded.
                if (fileToSign.length() * 2 < FileUtils.getAvailableFreeSpace()) {
                    final String fileName = Uri.fromFile(fileToSign).getLastPathSegment();
                    final File localInputFile = new File(context.getCacheDir(), fileName);
                    HttpDownloadTask task = new HttpDownloadTask(context, context.getString(R.string.download_file));
                    task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Long>() {
                        @Override
                        public void taskCompleted(AsyncTaskResult<Long> value) {
                            // A download result of 0 means success; any other value takes the
                            // failure branch at the end.
                            if (0 == value.getValue()) {
                                // The signed output keeps the input's name, adding ".p7m" only
                                // when the format is "CADES" in any case, so "doc.pdf" becomes
                                // "doc.pdf.p7m" for CAdES and stays "doc.pdf" for PAdES or XAdES.
                                final File localOutputFile = FileUtils.getFilePathFromStorage(fileName + (signFormat
                                        .toUpperCase().equals("CADES") ? ".p7m" : ""), context.getApplicationContext
                                        ());
                                FileInfo fileInfo = new FileInfo(localInputFile.getPath(), localInputFile.getName(),
                                        FileUtils.getMimeType(localInputFile.getName()), 0);
                                /*
                                 * Sign the document
                                 */
                                SignatureConfiguration.SignatureType type = SignatureConfiguration.SignatureType
                                        .CADES;
                                // The match ignores case, and any format other than "pades" or
                                // "xades" keeps the CADES default.
                                if (signFormat.toLowerCase().equals("pades")) {
                                    type = SignatureConfiguration.SignatureType.PADES;
                                } else if (signFormat.toLowerCase().equals("xades")) {
                                    type = SignatureConfiguration.SignatureType.XADES;
                                }
                                final SignatureConfiguration configuration = new SignatureConfiguration();
                                configuration.setType(type);
                                configuration.setFileToSign(fileInfo);
                                configuration.setSignedFilePath(localOutputFile.getPath());
                                configuration.setPin(pin);
                                if (type.equals(SignatureConfiguration.SignatureType.PADES)) {
                                    // The app name is set as the signing application only for
                                    // PAdES.
                                    configuration.setSignedByAppName(context.getString(R.string.app_name));
                                }
                                if (hasGraphicSignature) {
                                    try {
                                        // getString turns the "graphics" value into text, so it
                                        // may be either a nested object or a string holding JSON.
                                        JSONObject graphicSignatureJson = new JSONObject(settings.getString
                                                (GRAPHIC_SIGNATURE));
                                        // All five numbers must be present and integer; if any is
                                        // missing, getInt throws before setGraphicSignatureInfo
                                        // runs, so signing goes on without a visible signature.
                                        int x = graphicSignatureJson.getInt(GRAPHIC_SIGNATURE_POS_X);
                                        int y = graphicSignatureJson.getInt(GRAPHIC_SIGNATURE_POS_Y);
                                        int width = graphicSignatureJson.getInt(GRAPHIC_SIGNATURE_WIDTH_PX);
                                        int height = graphicSignatureJson.getInt(GRAPHIC_SIGNATURE_HEIGHT_PX);
                                        int page = graphicSignatureJson.getInt(GRAPHIC_SIGNATURE_PAGE);
                                        configuration.setGraphicSignatureInfo(graphicSignatureInfo);
                                        // The rectangle is placed by its bottom-left corner (x, y)
                                        // with a size of width by height pixels, on the given
                                        // page.
                                        configuration.getGraphicSignatureInfo().getSignatureRect().setBottomLeft(new
                                                Point(x, y));
                                        configuration.getGraphicSignatureInfo().getSignatureRect().setSize(new Size
                                                (width, height));
                                        configuration.getGraphicSignatureInfo().setPage(page);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (signWithTimestamp) {
                                    // Apart from the two false flags, the only non-empty argument
                                    // comes from ConfigurationManager.getStaticTimestamp.
                                    configuration.setTimestampProviderModel(new TimestampProviderModel("",
                                            ConfigurationManager.getStaticTimestamp(context), "", "", "", false,
                                            false));
                                }

                                // The same profile-and-activity test runs again in
                                // performSignFileTask to tear NFC down, so both places must stay
                                // in step.
                                if (PrefUtils.getCurrentProfile() instanceof NFCProfile && context instanceof NFCActivity) {
                                    /*
                                * Wait for smartcard
                                */
                                    WaitForNFCTask task = new WaitForNFCTask((NFCActivity) context);
                                    task.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
                                        @Override
                                        public void onSmartcardDetected(boolean succeeded) {
                                            if (succeeded) {
                                                performSignFileTask(context, listener, localOutputFile, outputFile,
                                                        configuration);
                                            } else {
                                                // If no card is detected the chain ends here,
                                                // without signing or uploading.
                                                listener.onComplete(context.getString(R.string.cryptoki_notoken_error));
                                            }
                                        }
                                    });
                                    task.execute();
                                } else {
                                    performSignFileTask(context, listener, localOutputFile, outputFile, configuration);
                                }
                            } else {
                                // The local copy is deleted so a failed download leaves no file in
                                // the cache.
                                listener.onComplete(context.getString(R.string.file_download_failed));
                                localInputFile.delete();
                            }
                        }
                    });
                    // The task takes the source path first and the local destination second; the
                    // listener above runs when it finishes.
                    task.execute(filePath, localInputFile.getAbsolutePath());
                } else {
                    listener.onComplete(context.getString(R.string.low_free_space), null);
                }
            }
        } catch (JSONException e) {
            listener.onComplete(context.getString(R.string.invalid_input_json), null);
        }
    }

    /**
     * Signs with the given configuration, then uploads localOutputFile to outputFile; the listener
     * is called exactly once, either with an error text or with null after the upload.
     */
    private void performSignFileTask(final Activity context, final OnIntentCompleteListener listener, final
    File localOutputFile, final String outputFile, SignatureConfiguration configuration) {
        final SignFileTask signTask = new SignFileTask(context, context.getString(R.string.signing_file));
        signTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Long>() {
            @Override
            public void taskCompleted(AsyncTaskResult<Long> value) {
                /*
                 * Tear down NFC
                 */
                if (PrefUtils.getCurrentProfile() instanceof NFCProfile && context instanceof NFCActivity) {
                    ((NFCActivity) context).tearDown();
                }
                // A thrown exception takes priority and its message goes to the listener
                // unchanged.
                if (value.getException() != null) {
                    listener.onComplete(value.getException().getMessage());
                } else if (value.getValue() != null && value.getValue() != 0) {
                    listener.onComplete(context.getString(R.string.file_signing_failed) + ": " + value.getValue());
                } else {
                /*
                 * Upload the signed file
                 */
                    String message = context.getString(R.string.sending_signed_file);
                    HttpUploadTask uploadTask = new HttpUploadTask(context, message);
                    uploadTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Long>() {
                        @Override
                        public void taskCompleted(AsyncTaskResult<Long> value) {
                            // A null message tells the listener the whole sign-and-upload chain
                            // succeeded; any non-zero upload result gives file_upload_failed.
                            listener.onComplete(0 != value.getValue() ? context.getString(R.string
                                    .file_upload_failed) : null);
                        }
                    });
                    uploadTask.execute(localOutputFile.getAbsolutePath(), outputFile);
                }
            }
        });
        // The current profile is passed along with the configuration so the task can use the
        // matching token.
        signTask.execute(configuration, PrefUtils.getCurrentProfile());
    }
}
