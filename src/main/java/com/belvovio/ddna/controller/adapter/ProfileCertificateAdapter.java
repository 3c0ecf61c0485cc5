/*
 * Shows each (profile, certificate) pair as a row: the profile's icon, the certificate's subject
 * above the profile's name, and a faded row when the profile is disabled. setPairs copies the
 * given list and refreshes. The inherited getItemPosition finds a pair with Pair.equals, which
 * compares both members.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists (profile, certificate) pairs, one row per certificate: the profile's icon, the
 * certificate's subject and the profile's name.
 */
public class ProfileCertificateAdapter extends CustomBaseAdapter<Pair<Profile, CryptokiCertificate>> {

    public ProfileCertificateAdapter(Context context) {
        super(context);
    }

    public void setPairs(List<Pair<Profile, CryptokiCertificate>> pairs) {
        // Copied, so later changes to the caller's list do not change the rows until setPairs is
        // called again.
        items = new ArrayList<>(pairs);
        notifyDataSetChanged();
    }

    public List<Pair<Profile, CryptokiCertificate>> getPairs() {
        // Returns the adapter's own list, not a copy, in row order.
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.profile_selection_list_item, parent, false);
        Pair<Profile, CryptokiCertificate> pair = getItem(position);
        String subject;
        try {
            subject = pair.second.getSubjectName();
        } catch (java.security.cert.CertificateEncodingException e) {
            // When the subject cannot be read, the row shows a blank line and then the profile
            // name.
            subject = "";
        }
        ((TextView) view.findViewById(R.id.profileName)).setText(subject + "\n" + pair.first.toString());
        ((ImageView) view.findViewById(R.id.profileIcon)).setImageDrawable(pair.first.getIcon());
        // Only an explicit FALSE fades the row; a null value is shown at full opacity.
        view.setAlpha(Boolean.FALSE.equals(pair.first.getEnabled()) ? 0.5f : 1f);
        return view;
    }
}
