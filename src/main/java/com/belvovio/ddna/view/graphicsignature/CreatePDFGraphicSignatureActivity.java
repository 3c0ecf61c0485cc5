/*
 * Edits the graphic signature settings of a profile taken from the SELECTED_PROFILE extra: which
 * image fills the signature box, and whether date, place and reason are shown. onCreate copies the
 * profile's GraphicSignatureModel into a radio group, three switches and a text field. The radio
 * listener writes the chosen image type straight into that model and refreshes the preview. The
 * drawn types, signature and initials, are obtained from SignatureDrawerActivity, and
 * onActivityResult stores its file in the model. onSave copies the switches and the text, saves
 * the profile with PrefUtils and hands it back to the caller.
 */
package com.belvovio.ddna.view.graphicsignature;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.BitmapExtensionsKt;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.ImageFileModel;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.SignatureDrawerActivity;
import com.belvovio.ddna.view.TaskActivity;

import java.io.File;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * Edits the graphic signature of the profile passed as SELECTED_PROFILE: which image goes into
 * the signature box (none, logo, drawn signature or initials, drawn in SignatureDrawerActivity),
 * and whether date, place and reason are shown. Saving stores the profile and returns it under
 * "profile".
 */
@AndroidEntryPoint(TaskActivity.class)
public class CreatePDFGraphicSignatureActivity extends Hilt_CreatePDFGraphicSignatureActivity {

    /**
     * Request code that onActivityResult checks to recognise the drawing pad's reply; replies with
     * any other code are ignored.
     */
    private static final int REQUEST_DRAW_SIGNATURE = 1;

    /**
     * Deserialised from the SELECTED_PROFILE extra, which must be present because onCreate
     * dereferences it at once; this is the object onSave persists and returns.
     */
    private Profile profile;
    /**
     * Graphic signature settings read from the profile; radio changes, drawing results and onSave
     * all write into this model.
     */
    private GraphicSignatureModel config;
    /**
     * Shows the model's current image, and is visible only while a drawn type is selected.
     */
    private ImageView preview;
    /**
     * Kept as a field so onActivityResult can select the radio button that matches the type a
     * drawing reply sets.
     */
    private RadioGroup imageTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pdf_graphic_signature);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        profile = (Profile) getIntent().getSerializableExtra(Constants.SELECTED_PROFILE);
        config = profile.getGraphicSignatureConfig();

        preview = findViewById(R.id.signaturePreview);
        imageTypes = findViewById(R.id.signatureImageType);
        // The saved type is checked before the listener is attached, so this first selection does
        // not fire it and opening the screen never launches the pad by itself.
        imageTypes.check(radioFor(config.getSignatureImageType()));
        imageTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The type goes into config before the preview and isDrawn read it. Choosing
                // Initials with no initials image yet opens the pad at once, asking for initials.
                config.setSignatureImageType(typeFor(checkedId));
                updatePreview();
                // A drawn image that doesn't exist yet is asked for at once.
                if (isDrawn(config.getSignatureImageType()) && config.getCurrentImage() == null)
                    onDrawSignature(preview);
            }
        });

        ((SwitchCompat) findViewById(R.id.showDate)).setChecked(config.getGraphicSignatureShowDate());
        ((SwitchCompat) findViewById(R.id.showLocation)).setChecked(config.getShowLocation());
        ((SwitchCompat) findViewById(R.id.showReason)).setChecked(config.getShowSignatureReason());
        ((EditText) findViewById(R.id.signatureReason)).setText(config.getSignatureReason());
        // Runs once after every field is filled. A saved type of LOGO or NONE hides the preview,
        // because only SIGNATURE and INITIALS count as drawn.
        updatePreview();

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    /**
     * True only for SIGNATURE and INITIALS, the types whose image comes from the pad; it decides
     * preview visibility, the automatic pad launch and the fallback in onSave.
     */
    private static boolean isDrawn(SignatureImageType type) {
        return type == SignatureImageType.SIGNATURE || type == SignatureImageType.INITIALS;
    }

    /**
     * Any type not listed, including NONE and null, selects the imageTypeNone button, because the
     * == checks all fail.
     */
    private static int radioFor(SignatureImageType type) {
        if (type == SignatureImageType.LOGO)
            return R.id.imageTypeLogo;
        if (type == SignatureImageType.SIGNATURE)
            return R.id.imageTypeSignature;
        if (type == SignatureImageType.INITIALS)
            return R.id.imageTypeInitials;
        return R.id.imageTypeNone;
    }

    /**
     * Inverse of radioFor. Any other id, including the -1 that RadioGroup reports when the
     * selection is cleared, maps to NONE.
     */
    private static SignatureImageType typeFor(int radioId) {
        if (radioId == R.id.imageTypeLogo)
            return SignatureImageType.LOGO;
        if (radioId == R.id.imageTypeSignature)
            return SignatureImageType.SIGNATURE;
        if (radioId == R.id.imageTypeInitials)
            return SignatureImageType.INITIALS;
        return SignatureImageType.NONE;
    }

    /**
     * getCurrentImage is treated as the image of the current type; when it is null, as the checks
     * elsewhere assume before anything is drawn, the view shows nothing.
     */
    private void updatePreview() {
        preview.setImageBitmap(config.getCurrentImage());
        preview.setVisibility(isDrawn(config.getSignatureImageType()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the pad for the chosen drawn image: the full signature, or the initials.
     */
    public void onDrawSignature(View view) {
        // The flag is false only for INITIALS. For example, SIGNATURE sends true and INITIALS
        // sends false, which tells the pad which image to draw.
        Intent intent = new Intent(this, SignatureDrawerActivity.class);
        intent.putExtra(Constants.GRAPHSIGN_GETFULLSIGNATURE, config.getSignatureImageType() != SignatureImageType.INITIALS);
        startActivityForResult(intent, REQUEST_DRAW_SIGNATURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies from other requests, cancelled drawings and replies without data leave the model
        // as it was.
        if (requestCode != REQUEST_DRAW_SIGNATURE || resultCode != RESULT_OK || data == null)
            return;
        // The reply names the drawn file under GRAPHSIGN_INTENT_ID. If the file cannot be turned
        // into an ImageFileModel, nothing changes.
        ImageFileModel image = BitmapExtensionsKt.toImageFileModel(new File(data.getStringExtra(Constants.GRAPHSIGN_INTENT_ID)));
        if (image == null)
            return;
        // The reply's own initials flag decides which slot receives the image, and the type
        // follows that flag. A reply without the flag counts as a full signature.
        if (data.getBooleanExtra(Constants.GRAPHSIGN_GETINITIALSSIGNATURE, false)) {
            config.setInitialsGraphometricalSignatureImageFile(image);
            config.setSignatureImageType(SignatureImageType.INITIALS);
        } else {
            config.setFullGraphometricalSignatureImageFile(image);
            config.setSignatureImageType(SignatureImageType.SIGNATURE);
        }
        // If this changes the selection, the listener fires, but the image now exists, so the pad
        // is not opened again.
        imageTypes.check(radioFor(config.getSignatureImageType()));
        updatePreview();
    }

    public void onSave(View view) {
        // The switches and the reason reach config only here; the image type, by contrast, was
        // written as the user chose it.
        config.setGraphicSignatureShowDate(((SwitchCompat) findViewById(R.id.showDate)).isChecked());
        config.setShowLocation(((SwitchCompat) findViewById(R.id.showLocation)).isChecked());
        config.setShowSignatureReason(((SwitchCompat) findViewById(R.id.showReason)).isChecked());
        String reason = ((EditText) findViewById(R.id.signatureReason)).getText().toString();
        // An empty field is stored as null, not "", so "" and a missing reason are the same.
        config.setSignatureReason(reason.isEmpty() ? null : reason);
        // A drawn type without its image would sign with an empty box: fall back to none.
        if (isDrawn(config.getSignatureImageType()) && config.getCurrentImage() == null)
            config.setSignatureImageType(SignatureImageType.NONE);

        // The profile is saved before it is returned under "profile" with RESULT_OK, and the
        // activity then closes.
        PrefUtils.saveProfile(profile);
        Intent result = new Intent();
        result.putExtra("profile", profile);
        setResult(RESULT_OK, result);
        finish();
    }
}
