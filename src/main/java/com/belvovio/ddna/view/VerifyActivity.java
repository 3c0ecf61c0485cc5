/*
 * Verifies one signed or timestamped file, optionally against its detached original, and shows the
 * outcome of each signature. onCreate takes the file URIs from the intent. verify runs the
 * Verifier on a background thread behind a non-cancellable progress dialog. showResult, posted
 * back to the UI thread, writes a text summary and enables the report button. The verifier and
 * result fields are shared with shareReport, which renders the kept result to a PDF in the cache
 * folder and shares it.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvovio.bit4signtool.verifiers.nodes.QDigitSign;
import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode;
import com.belvovio.bit4signtool.verifiers.nodes.TimeStamp;
import com.belvovio.bit4signtool.verifiers.nodes.XMLNode;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.Verifier;
import com.belvovio.ddna.controller.VerifyPDFRenderer;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Verifies the signatures and timestamps of one file (ACTION_SEND or an explicit intent with
 * EXTRA_STREAM), or of a detached signature or timestamp with its original (ACTION_SEND_MULTIPLE:
 * signed file, then original). It lists each signature with its outcome and can share the PDF
 * report.
 */
public class VerifyActivity extends TaskActivity {

    private CustomProgressDialog progressDialog;
    private Verifier verifier;
    private QDigitSign result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        setupHeader(true);
        injectTabBar(R.id.bottom_navigation, true);

        Uri signed = null;
        Uri original = null;
        Intent intent = getIntent();
        // With several streams, the first is the signed file and the second, if any, is the
        // original; further ones are ignored.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && !uris.isEmpty()) {
                signed = uris.get(0);
                if (uris.size() > 1) original = uris.get(1);
            }
        } else {
            signed = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (signed == null) {
            // Without a file to verify nothing else is set up, so the report button never gets its
            // listener.
            showMessage(getString(R.string.unable_to_read_file), true, true);
            return;
        }
        findViewById(R.id.verifyReportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReport();
            }
        });
        verify(signed, original);
    }

    private void verify(final Uri signed, final Uri original) {
        progressDialog = new CustomProgressDialog(this);
        // The user cannot dismiss the dialog, so the screen stays blocked until the result comes
        // back.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.verifying_file));
        progressDialog.show();
        verifier = new Verifier(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; only the posted runnable touches views.
                final QDigitSign report = verifier.verifyFile(signed, original, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked because the dialog may no longer be showing when the result
                        // arrives.
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        showResult(report);
                    }
                });
            }
        }).start();
    }

    private void showResult(QDigitSign report) {
        // The activity may have been closed during verification, in which case its views are left
        // alone.
        if (isFinishing()) return;
        ((TextView) findViewById(R.id.fileNameView)).setText(verifier.origFilename);
        // A null report and one without valid data both end in the same not-valid message naming
        // the file.
        if (report == null || !report.hasValidData()) {
            showMessage(getString(R.string.file_not_valid_label, verifier.origFilename), true, true);
            return;
        }
        // Kept only for valid reports; the button that uses it is enabled just below, after this
        // assignment.
        result = report;
        StringBuilder text = new StringBuilder();
        int signatures = 0;
        int timestamps = 0;
        for (XMLNode node : report.nodes) {
            // Signatures and timestamps are numbered separately, in list order. The nodes
            // signature, timestamp, signature read as signature 1, timestamp 1, signature 2.
            text.append(node instanceof TimeStamp
                    ? getString(R.string.verify_timestamp_number, ++timestamps)
                    : getString(R.string.verify_signature_number, ++signatures)).append('\n');
            describe(node, text, "");
            text.append('\n');
        }
        ((TextView) findViewById(R.id.verifyResultText)).setText(text.toString().trim());
        findViewById(R.id.verifyReportButton).setEnabled(true);
    }

    /**
     * Appends one node's type, signer, issuer and status, each on its own line. It then recurses
     * into a signature's timestamp and countersigners with four more spaces, so nesting shows as
     * indentation at any depth.
     */
    private void describe(XMLNode node, StringBuilder text, String indent) {
        String type = XMLNodeListUtils.getSignatureType(node);
        if (type != null) text.append(indent).append(getString(R.string.verify_type_label, type)).append('\n');
        text.append(indent).append(getString(R.string.name_Label)).append(' ').append(XMLNodeListUtils.getSubjectFullName(node)).append('\n');
        String issuer = XMLNodeListUtils.getIssuerFullName(node);
        text.append(indent).append(getString(R.string.issuer_Label)).append(' ')
                .append(issuer != null ? issuer : getString(R.string.not_available)).append('\n');
        // The first element of the pair is a string resource id for the status text.
        text.append(indent).append(getString(XMLNodeListUtils.getSignatureStatusPair(node).getFirst())).append('\n');
        if (node instanceof SignatureNode) {
            SignatureNode signature = (SignatureNode) node;
            if (signature.signatureTimeStamp != null) describe(signature.signatureTimeStamp, text, indent + "    ");
            for (XMLNode countersigner : signature.countersigners) describe(countersigner, text, indent + "    ");
        }
    }

    private void shareReport() {
        try {
            // Uses the file name and digest the verifier recorded during verifyFile.
            PdfDocument pdf = new VerifyPDFRenderer(this, verifier.origFilename, verifier.filedigest).render(result);
            // The report is named after the file without its extension plus "-report.pdf", in the
            // cache folder, so a new report for the same file overwrites the old one.
            File report = new File(getCacheDir(), FileUtils.getFilePathWithoutExtension(verifier.origFilename) + "-report.pdf");
            // The stream closes through try-with-resources and the PdfDocument in finally, so both
            // are released even if writing fails. The error then reaches the catch below and is
            // shown.
            try (FileOutputStream out = new FileOutputStream(report)) {
                pdf.writeTo(out);
            } finally {
                pdf.close();
            }
            ShareActivityHelper.share(this, report.getPath());
        } catch (Exception e) {
            showMessage(e.getMessage(), true);
        }
    }
}
