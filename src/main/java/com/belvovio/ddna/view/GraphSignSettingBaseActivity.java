package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;

/**
 * Base of the screens that hold the graphic-signature and automatic-geocoding switches (the sign
 * screen and the settings). The subclass creates signatureConfiguration and calls
 * setupGraphicSignatureRequest after setContentView; the switches then keep the configuration's
 * GraphicSignatureInfo in step and report each change through the two callbacks.
 */
public abstract class GraphSignSettingBaseActivity extends TaskActivity {

    private static final String STATE_GRAPHIC_SIGNATURE = "graphic_signature_requested";
    private static final String STATE_GEOCODING = "automatic_geocoding_requested";

    protected SignatureConfiguration signatureConfiguration;

    private SwitchCompat graphicSignatureSwitch;
    private SwitchCompat geocodingSwitch;
    private View geocodingLayout;

    protected void setupGraphicSignatureRequest(Bundle savedInstanceState) {
        graphicSignatureSwitch = findViewById(R.id.pades_switch);
        geocodingLayout = findViewById(R.id.geocodinglayout);
        geocodingSwitch = findViewById(R.id.geocoding_switch);

        boolean graphicSignature = PrefUtils.isGraphicSignatureRequested();
        boolean geocoding = PrefUtils.isAutomaticGeocodingRequested();
        if (savedInstanceState != null) {
            graphicSignature = savedInstanceState.getBoolean(STATE_GRAPHIC_SIGNATURE, graphicSignature);
            geocoding = savedInstanceState.getBoolean(STATE_GEOCODING, geocoding);
        }

        graphicSignatureSwitch.setChecked(graphicSignature);
        geocodingSwitch.setChecked(geocoding);
        applyGraphicSignatureRequest(graphicSignature);

        graphicSignatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                applyGraphicSignatureRequest(checked);
                onGraphicSignatureChanged(checked);
            }
        });
        geocodingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                onAutomaticGeocodingChanged(checked);
            }
        });
    }

    /**
     * A requested graphic signature gets a fresh GraphicSignatureInfo (the signer screen fills in
     * its rect, page and lines); without one the configuration holds none. Geocoding only makes
     * sense on a graphic signature, so its switch shows only then.
     */
    private void applyGraphicSignatureRequest(boolean requested) {
        if (signatureConfiguration != null) {
            signatureConfiguration.setGraphicSignatureInfo(requested ? new SignatureConfiguration.GraphicSignatureInfo() : null);
        }
        geocodingLayout.setVisibility(requested ? View.VISIBLE : View.GONE);
    }

    protected boolean isGraphicSignatureRequested() {
        return graphicSignatureSwitch != null && graphicSignatureSwitch.getVisibility() == View.VISIBLE
                && graphicSignatureSwitch.isChecked();
    }

    /**
     * Non-null when the place of signature is to be looked up and written into the graphic
     * signature; the signer screen then fills the address it finds after this label.
     */
    protected String getLocationInfo() {
        if (isGraphicSignatureRequested() && geocodingLayout.getVisibility() == View.VISIBLE && geocodingSwitch.isChecked()) {
            return getString(R.string.location_Label);
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (graphicSignatureSwitch != null) {
            outState.putBoolean(STATE_GRAPHIC_SIGNATURE, graphicSignatureSwitch.isChecked());
            outState.putBoolean(STATE_GEOCODING, geocodingSwitch.isChecked());
        }
    }

    public abstract void onGraphicSignatureChanged(boolean requested);

    public abstract void onAutomaticGeocodingChanged(boolean requested);
}
