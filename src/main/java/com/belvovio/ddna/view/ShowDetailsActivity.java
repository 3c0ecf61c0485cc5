/*
 * Builds a two-column table of a certificate's details from the CryptokiCertificate passed in the
 * "certificate" extra. Subject and issuer come from the certificate object; serial number and
 * validity come from its X509Certificate when one is present. The usage row lists the purposes the
 * certificate is marked for. Each row is a label and a selectable value, added in that order.
 */
package com.belvovio.ddna.view;

import com.belvovio.ddna.core.Logger;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * Shows the details of the certificate passed under "certificate": subject, issuer, serial
 * number, validity and usage.
 */
public class ShowDetailsActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_details);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        CryptokiCertificate certificate = (CryptokiCertificate) getIntent().getSerializableExtra("certificate");
        TableLayout table = findViewById(R.id.certificateDetails);

        // Both names sit in one try, so an encoding failure on the subject also drops the issuer
        // row. The error is logged and the rest of the table is still built.
        try {
            addRow(table, R.string.certificate_subject, certificate.getSubjectName());
            addRow(table, R.string.certificate_issuer, certificate.getIssuerName());
        } catch (java.security.cert.CertificateEncodingException e) {
            Logger.error(e);
        }
        X509Certificate x509 = certificate.getX509Certificate();
        if (x509 != null) {
            DateFormat format = DateFormat.getDateTimeInstance();
            // The serial is shown in upper-case hex; for example, 255 becomes "FF".
            addRow(table, R.string.certificate_serial_number, x509.getSerialNumber().toString(16).toUpperCase());
            // Dates use the device's default locale and date-time style.
            addRow(table, R.string.certificate_valid_from, format.format(x509.getNotBefore()));
            addRow(table, R.string.certificate_valid_to, format.format(x509.getNotAfter()));
        }
        StringBuilder usage = new StringBuilder();
        if (certificate.isForDigitalSignature())
            usage.append(getString(R.string.certificate_usage_signature));
        if (certificate.isForClientAuthentication())
            usage.append(usage.length() > 0 ? "\n" : "").append(getString(R.string.certificate_usage_authentication));
        addRow(table, R.string.certificate_usage, usage.toString());

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    private void addRow(TableLayout table, int label, String value) {
        TableRow row = new TableRow(this);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        // Padding is in pixels; the 24 on the right keeps the label apart from its value.
        labelView.setPadding(0, 8, 24, 8);
        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextIsSelectable(true);
        row.addView(labelView);
        row.addView(valueView);
        table.addView(row);
    }
}
