/*
 * Fills one row per certificate of the current profile with its subject, issuer and expiry text.
 * setProfile swaps the profile and refreshes the list; with no profile the list is empty. Rows may
 * be recycled views, so getView sets every text field on each call, the expiry included.
 */
package com.belvovio.ddna.controller.adapter;

import com.belvovio.ddna.core.Logger;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.text.DateFormat;

/**
 * Lists a profile's certificates in the order of profile.getCertificates(), so a row position
 * indexes that list.
 */
public class CertificateAdapter extends BaseAdapter {

    private final Context context;
    /**
     * May be null; getCount then returns 0, so the list asks for no rows.
     */
    private Profile profile;

    public CertificateAdapter(Context context, Profile profile) {
        this.context = context;
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profile == null ? 0 : profile.getCertificates().size();
    }

    @Override
    public CryptokiCertificate getItem(int position) {
        return profile.getCertificates().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when setProfile changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.certificate_list_item, parent, false);
        CryptokiCertificate certificate = getItem(position);
        // Reading either name can throw CertificateEncodingException; the error is logged and the
        // row is still returned.
        try {
            ((TextView) view.findViewById(R.id.certificateSubject)).setText(certificate.getSubjectName());
            ((TextView) view.findViewById(R.id.certificateIssuer)).setText(certificate.getIssuerName());
        } catch (java.security.cert.CertificateEncodingException e) {
            Logger.error(e);
        }
        // Reset to "" so that a recycled row without an X509 certificate never keeps the previous
        // row's date.
        String expiration = "";
        if (certificate.getX509Certificate() != null) {
            // Formatted with the default locale's default date style.
            expiration = context.getString(R.string.certificate_expires,
                    DateFormat.getDateInstance().format(certificate.getX509Certificate().getNotAfter()));
        }
        ((TextView) view.findViewById(R.id.certificateExpiration)).setText(expiration);
        return view;
    }
}
