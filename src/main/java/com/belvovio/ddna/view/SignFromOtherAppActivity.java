/*
 * Takes a file shared or opened from another app, copies it to a temporary file, and sends it down
 * one of three paths by MIME type. PKCS#7 envelopes and detached timestamps get a screen offering
 * verify or sign, PDF and XML are first checked in a background task, and any other type goes
 * straight to signing in SignActivity. The fields fileUri, filePath, mimeType and origFilename
 * carry state between these steps, so proceed must run before verify, doSign or the share button
 * use them. Verifying a detached timestamp first asks the user to pick the original file, and the
 * pick comes back through onActivityResult.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.Verifier;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.UnwrapContentFileTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.bit4signtool.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.core.helpers.VerifyActivityHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SignFromOtherAppActivity extends TaskActivity {


    /**
     * Request code for the original-file picker; onActivityResult matches it and passes the picked
     * URI to verify as the file to match.
     */
    private static final int REQUEST_CODE_PICK_ORIGINAL_FILE = 2003;

    private String filePath;
    private String fileName;
    private String mimeType;
    private Uri fileUri;

    /**
     * Extra key put as true on the SignActivity intent; SignedActivity reads the same "tab_bar"
     * key and skips injecting its tab bar when it is true.
     */
    public static final String TAB_BAR_DISABLER = "tab_bar";

    private CustomProgressDialog progressDialog;
    private Intent intent;
    private BottomSheetDialog actionsModalDialog;

    /**
     * Copied from the Verifier after the background verifyFile call; origFilename is what the
     * verify-or-sign screen shows as the file name.
     */
    public String origFilename;
    public String filedigest;

    private final static String LOG_TAG = "SignFromOtherAppActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_skeleton);
        setupHeader(true);

        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.content_signed, null);
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);

        intent = getIntent();

        // Work goes ahead only if a profile exists and the last-seen check passes; when the
        // last-seen limit is disabled, expiry is not consulted at all.
        if(PrefUtils.hasProfiles() && !(ConfigurationManager.isLastSeenLimitEnabled(this) && PrefUtils.lastSeenIsExpired(this) ) ) {
            // The share button is wired before proceed, so it stays usable even when proceed stops
            // early with an error message.
            updateButtons();
            proceed();
        }else{
            showMessage(getString(R.string.no_profile_found), true, false);
        }
    }


    private void proceed(){


        // ACTION_SEND delivers the file in EXTRA_STREAM; any other action, or a send without that
        // extra, falls back to the intent's data URI.
        if(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras().get(Intent.EXTRA_STREAM) != null){
            fileUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        }else{
            fileUri = intent.getData();
        }


        if (fileUri == null) {
            showMessage(getString(R.string.missing_parameter), true);
            return;
        }

        try{
            fileName = FileUtils.getFileName(this, fileUri);
            // The content is copied locally so the path-based checks below (MIME type, detached
            // timestamp) and the later verify calls have a real file path to work on.
            filePath = FileUtils.saveTemporaryFileWithUriData(this, fileUri);
            mimeType = FileUtils.getMimeType(filePath);

            // A display name without an extension gets whatever extension the temporary copy has,
            // so later steps can still tell the type from the name.
            if(FileUtils.getFileExtension(fileName).isEmpty()){
                fileName = String.format("%1$s%2$s", fileName, FileUtils.getFileExtension(filePath));
            }

            // PKCS#7 envelopes and detached timestamps let the user choose to verify or sign. PDF and XML are verified in
            // the background. Every other type goes straight to signing.
            if(mimeType.equals("application/pkcs7-mime") || FileUtils.isTimestampFileDetached(filePath)){
                chooseIfVerifyOrSignFile();
            }else if(mimeType.equals("application/pdf") || mimeType.equals("text/xml")){
               verify();
            }else{
                doSign();
            }

        }catch(Exception ex){
            showMessage(String.format(getString(R.string.file_access_error_generic),fileName), true);
            return;
         }
    }

    /**
     * Shown when a detached timestamp is verified without its original; choosing the positive
     * button opens the system file picker.
     */
    private void selectTheFileAlertMessage(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(SignFromOtherAppActivity.this);
        dialog.setTitle(R.string.warning)
                .setMessage(R.string.you_should_pick_original_file)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.select_the_file, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openFileBrowser();
                    }
                }).show();
    }

    /**
     * Opens a picker for any openable file; the result arrives in onActivityResult under
     * REQUEST_CODE_PICK_ORIGINAL_FILE.
     */
    private void openFileBrowser() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_ORIGINAL_FILE);
    }

    /**
     * A null filePathToMatch means verify one file on its own; a non-null one is the original that
     * a detached timestamp must be checked against.
     */
    private void verify(String filePathToVerify, String filePathToMatch){

        try{

            // With no original yet and timestamps supported, verification stops here and the user
            // is asked to pick one; the pick comes back to this method with both paths.
            if(filePathToMatch==null && FileUtils.isTimestampFileDetached(filePathToVerify) && ConfigurationManager.isTimestampSupported(this)) {
                selectTheFileAlertMessage();
                return;
            }

            if(filePathToVerify.startsWith("file://")){
                filePathToVerify = filePathToVerify.substring(7,filePathToVerify.length());
            }

            if (filePathToMatch == null) {
                VerifyActivityHelper.verify(this, VerifyActivity.class, new File(filePathToVerify));
            } else {
                VerifyActivityHelper.verify(this, VerifyActivity.class, new String[]{filePathToVerify, filePathToMatch});
            }
        }catch (Exception e){
            showMessage(e.getMessage(), true);
        }
    }


    /**
     * Background check for PDF and XML files: a progress dialog blocks the screen while Verifier
     * inspects the temporary copy, then the flow moves on to signing or to the verify-or-sign
     * screen.
     */
    private void verify() {
        new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new CustomProgressDialog(SignFromOtherAppActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getString(R.string.verifying_file));
                        // The dialog cannot be cancelled by touch or back, so it stays until
                        // onPostExecute dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                });
            }

            @Override
            protected Boolean doInBackground(String... arg2) {
                Verifier verifier = new Verifier(SignFromOtherAppActivity.this);
                QDigitSign signature = verifier.verifyFile(Uri.parse(filePath), true);
                origFilename = verifier.origFilename;
                filedigest = verifier.filedigest;

                // A missing signature or one without valid data sends the file straight to
                // signing; otherwise the user chooses between verifying and signing.
                if (signature == null || !signature.hasValidData()){
                    // Called on the background thread; chooseIfVerifyOrSignFile posts its own UI
                    // work with runOnUiThread.
                    doSign();
                } else {
                    chooseIfVerifyOrSignFile();
                }

                // The result is not used; onPostExecute only closes the progress dialog.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }.execute();
    }


    private void updateButtons(){

        final LinearLayout buttonShare = (LinearLayout) findViewById(R.id.buttonSharelayout);
        buttonShare.setVisibility(View.VISIBLE);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current fileUri, which doSign may already have replaced with a URI for
                // its local copy.
                openShareDialog(fileUri);
            }
        });
    }

    /**
     * Copies the file again; signed containers (.tsd, .m7m, .p7m by name) are unwrapped so the
     * user can share either the container or its content, while any other file is shared directly.
     */
    private void openShareDialog(final Uri filePath) {
        try {

            final String selectedPath = FileUtils.saveTemporaryFileWithUriData(this, filePath);
            if(selectedPath.endsWith(".tsd") || selectedPath.endsWith(".m7m") || selectedPath.endsWith(".p7m")) {
                UnwrapContentFileTask unwrapTask = new UnwrapContentFileTask(this, getString(R.string.loading_file));
                unwrapTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                    @Override
                    public void taskCompleted(AsyncTaskResult result) {

                        if (result.getException() != null) {
                            result.getException().printStackTrace();
                            showMessage(String.format(getString(R.string.file_access_error_generic),filePath), true);
                            return;
                        }
                        // The task's value is the URI of the unwrapped content; sharedFileHandler
                        // is the container itself and originalFile the extracted content.
                        Uri sharedFile = (Uri) result.getValue();
                        File sharedFileHandler = com.belvovio.bit4utils.io.FileUtils.getFileForUri(SignFromOtherAppActivity.this, Uri.parse(selectedPath));
                        final File originalFile = com.belvovio.bit4utils.io.FileUtils.getFileForUri(SignFromOtherAppActivity.this, sharedFile);

                        showSharingFilesDialog(sharedFileHandler, originalFile);
                    }
                });
                unwrapTask.execute(Uri.parse(selectedPath));
            }else{
                try{
                    ShareActivityHelper.share(this, com.belvovio.bit4utils.io.FileUtils.getFileForUri(this, Uri.parse(selectedPath)).getPath());
                }catch (Exception e){
                    showMessage(e.getMessage(), true);
                }

        }

        }catch (IOException io){
            io.printStackTrace();
        }
    }

    /**
     * Three-option sheet; Cancel matches neither branch of handleSharingAction, so it only
     * dismisses the sheet.
     */
    private void showSharingFilesDialog(final File selectedFile, final File originalSelectedFile){
        int[] menuids = new int[]{
                R.string.share_original_file,
                R.string.share_signed_file,
                R.string.action_cancel
        };

        actionsModalDialog = showModalDialog(getString(R.string.share), menuids, null, new MenuOptionsAdapter.OnOptionClickedListener() {
            @Override
            public void onOptionClicked(View view, int option) {

                try {
                    handleSharingAction(option, selectedFile, originalSelectedFile);
                    // The sheet is dismissed only if the share call did not throw; on an exception
                    // it stays open.
                    actionsModalDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        actionsModalDialog.show();
    }


    /**
     * The option value is the string resource ID of the chosen menu entry, which is why it is
     * compared with R.string constants.
     */
    private void handleSharingAction(int option, final File selectedFile, final File originalSelectedFile) throws Exception {
        if (option == R.string.share_original_file) {
            ShareActivityHelper.share(this, originalSelectedFile.getAbsolutePath());

        } else if (option == R.string.share_signed_file) {
            ShareActivityHelper.share(this, selectedFile.getAbsolutePath());
        }
    }

    /**
     * Posted to the UI thread because the background verify task calls this; it reuses the
     * signed-content layout to say a signature is already present and shows the verify and sign
     * buttons.
     */
    private void chooseIfVerifyOrSignFile(){
        runOnUiThread(new Runnable() {
            public void run() {

                TextView fileName = (TextView)findViewById(R.id.fileNameView);
                fileName.setText(origFilename);

                TextView titleText = (TextView)findViewById(R.id.title);
                TextView signedText = (TextView)findViewById(R.id.file_signed_text_view);

                titleText.setText(getResources().getString(R.string.sign_already_present));
                signedText.setText(Html.fromHtml(getResources().getString(R.string.sign_already_present_text)));


                LinearLayout verifyButton = (LinearLayout) findViewById(R.id.buttonVerifylayout);
                verifyButton.setVisibility(View.VISIBLE);
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // No original is passed, so a detached timestamp leads to the prompt
                            // to pick one.
                            verify(filePath , null);

                     } catch (Exception e) {
                            CrashHandler.logException(e);
                        }


                    }
                });

                LinearLayout imageSignButton = (LinearLayout) findViewById(R.id.buttonImageSignlayout);
                imageSignButton.setVisibility(View.VISIBLE);
                imageSignButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doSign();
                    }
                });
                FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
            }
        });
    }


    /**
     * Copies the incoming content to a local file named after the source's base name, then starts
     * SignActivity with that file in EXTRA_STREAM, the refreshed MIME type and the tab-bar flag.
     * If the copy fails, the error is logged and the original fileUri and mimeType are sent
     * unchanged.
     */
    private void doSign(){

        try {
            Uri selectedContentFile = fileUri;
            InputStream is = getContentResolver().openInputStream(selectedContentFile);
            // baseFileName drops any directory parts of the display name before it is used as the
            // local file name.
            File outputFile = FileUtils.getFileHandler(is, baseFileName(FileUtils.getFileName(this, fileUri)), getApplicationContext());
            fileUri = Uri.fromFile(outputFile);
            mimeType = FileUtils.getMimeType(outputFile);
        } catch (Exception e) {
            CrashHandler.logException(e);
            Logger.error("SignFromOtherApp", e.getMessage());
         }

        Intent intent = new Intent(this, SignActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(TAB_BAR_DISABLER, true);
        // CLEAR_TASK with NEW_TASK replaces the whole task, so this activity is gone once signing
        // starts and NO_HISTORY keeps SignActivity off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("mime_type", mimeType);
        // The original action and type are forwarded so SignActivity sees the same request shape
        // as this activity received.
        intent.setAction(this.intent.getAction());
        intent.setType(this.intent.getType());

        try {
            startActivity(intent);
        } catch (Exception e) {
            CrashHandler.logException(e);
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Returns the last path component of the name, e.g. "a/b/report.pdf" gives "report.pdf"; null
     * passes through, while an empty result, "." or ".." throws IllegalArgumentException, which
     * doSign's catch handles.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return base;
    }

    @Override
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    public void goToHome(View view) {
        Logger.error("application context", getApplicationContext().getClass().getName());
        Intent intent = new Intent(this, HomeActivity.class);
        // Starts home in a fresh task, clearing everything above, then closes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Request code 1010 reruns proceed from the start.
            case 1010:
                proceed();
                break;

            case REQUEST_CODE_PICK_ORIGINAL_FILE:
                // The picker returns null data when cancelled, so the URI is read only when data
                // exists and verification runs only on RESULT_OK with a URI.
                Uri selectedFileUri = data != null ? data.getData() : null;
                if(resultCode == Activity.RESULT_OK && selectedFileUri!= null){
                    verify(filePath , selectedFileUri.toString());
                }
                break;

            // Any other request code reports RESULT_OK to the caller and closes this activity.
            default:
                setResult(Activity.RESULT_OK);
                finish();
        }
    }
}
