/*
 * Drives the native signing engine for one file. sign() takes a fresh engine from the app assets
 * and sets options one at a time through check(), which turns any non-zero status into a
 * CryptokiException and so stops at the first rejected option. It then runs doAction(), and the
 * finally block releases the engine on every path once it was obtained. The certificate comes from
 * the CertificateSelector, while the key operation is handed back to the current profile through a
 * callback.
 */
package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;
import android.graphics.Point;
import android.util.Base64;
import android.util.Size;

import com.belvovio.bit4signtool.exceptions.CryptokiException;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLineModel;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLinesModel;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureConfigurationModel;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;
import com.belvovio.qdigitsign.Signer;

/**
 * Signs one file as its SignatureConfiguration says: it hands the engine's signer the input and
 * output paths, the signature type, the PIN and certificate, the timestamp provider and, for a
 * PAdES graphic signature, its place, lines and image; then runs it. A non-zero engine status is
 * thrown as a CryptokiException with that code.
 */
public class FileSigner {
    /**
     * Source of the paths, signature type, PIN, timestamp provider and graphic data; the
     * preferences serve only the reason.
     */
    private final Context context;
    private final SignatureConfiguration configuration;
    private final Bit4SignToolPreferences preferences;
    private final CertificateSelector certificateSelector;

    FileSigner(Context context, SignatureConfiguration configuration, Bit4SignToolPreferences preferences, CertificateSelector certificateSelector) {
        this.context = context;
        this.configuration = configuration;
        this.preferences = preferences;
        this.certificateSelector = certificateSelector;
    }

    public void sign(SignatureConfigurationModel model) throws Exception {
        DigitSignAction signer = DigitSign.getSigner(context.getAssets());
        try {
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, configuration.getFileToSign().getPath()));
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, configuration.getSignedFilePath()));
            // PAdES sets the PDF input type and the ETSI CAdES subfilter, and XAdES sets the XML
            // type. Any other type reaches default and is signed as CAdES.
            switch (configuration.getType()) {
                case PADES:
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE, DigitSign.DIGITSIGN_FILETYPE_PDF));
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_SUBFILTER, DigitSign.DIGITSIGN_PDF_SUBFILTER_ETSI_CADES));
                    break;
                case XADES:
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE, DigitSign.DIGITSIGN_FILETYPE_XML));
                    break;
                default:
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_CADES, true));
                    break;
            }
            // With a null PIN the option is left out entirely rather than sent empty.
            if (configuration.getPin() != null)
                check(signer.setOption(DigitSign.DIGITSIGN_OPT_PIN, configuration.getPin()));

            // A null selection aborts with CERTIFICATE_NOT_FOUND before the signing callback is
            // set or doAction() runs.
            CryptokiCertificate certificate = certificateSelector.getCertificate(CertificateSelector.CertificateUsage.FILESIGN);
            if (certificate == null)
                throw new CryptokiException(CryptokiException.CERTIFICATE_NOT_FOUND);
            // The engine takes the DER certificate as Base64. NO_WRAP keeps it on one line,
            // without the line breaks that Android's default flags insert every 76 characters.
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_X509,
                    Base64.encodeToString(certificate.getX509Certificate().getEncoded(), Base64.NO_WRAP)));
            // The engine has the current profile sign the DigestInfo (RSA PKCS#1 v1.5): its token, or the cloud.
            final byte[] ckaId = certificate.getCkaId();
            // setSignCallback exists on Signer, hence the cast. The key is chosen by the
            // certificate's CKA_ID, captured in the final local above.
            check(((Signer) signer).setSignCallback(buffer ->
                    PrefUtils.getCurrentProfile().signBuffer(buffer, ckaId, SignatureAlgorithms.RAW)));

            if (configuration.getSignedByAppName() != null)
                check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_CREATOR, configuration.getSignedByAppName()));

            // With a provider the URL is always sent, while username, password and policy OID go
            // only when non-empty, so an empty string counts as absent.
            TimestampProviderModel provider = configuration.getTimestampProviderModel();
            if (provider != null) {
                check(signer.setOption(DigitSign.DIGITSIGN_OPT_TSA_URL, provider.getUrl()));
                if (provider.getUsername() != null && !provider.getUsername().isEmpty())
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_TSA_USERNAME, provider.getUsername()));
                if (provider.getPassword() != null && !provider.getPassword().isEmpty())
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_TSA_PASSWORD, provider.getPassword()));
                if (provider.getPolicyOid() != null && !provider.getPolicyOid().isEmpty())
                    check(signer.setOption(DigitSign.DIGITSIGN_OPT_TSA_OID, provider.getPolicyOid()));
                // Sent in both states, so false reaches the engine explicitly.
                check(signer.setOption(DigitSign.DIGITSIGN_OPT_LTV, provider.getUseLTV()));
            }

            if (configuration.isGraphicSignatureEnabled())
                setGraphicSignatureOptions(signer, configuration.getGraphicSignatureInfo());

            check(signer.doAction());
        } finally {
            // Runs after success and after any exception thrown inside the try.
            signer.deinit();
        }
    }

    /**
     * Places the box by its bottom-left corner and size. For example, corner (50, 100) and size
     * 200 by 80 give LEFT 50, BOTTOM 100, WIDTH 200 and HEIGHT 80. It then adds either the
     * ready-made image or the text lines, plus reason and location.
     */
    private void setGraphicSignatureOptions(DigitSignAction signer, SignatureConfiguration.GraphicSignatureInfo info) throws CryptokiException {
        Point bottomLeft = info.getSignatureRect().getBottomLeft();
        Size size = info.getSignatureRect().getSize();
        // The engine counts pages from 1, the app from 0.
        check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_PAGE, info.getPage() + 1));
        check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_LEFT, bottomLeft.x));
        check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_BOTTOM, bottomLeft.y));
        check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_WIDTH, size.getWidth()));
        check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_HEIGHT, size.getHeight()));

        // A full image path wins, and the text lines are then not sent.
        if (configuration.getPdfFullImagePath() != null) {
            // The image already holds the lines and the logo drawn as the preview showed them.
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_FULL_IMAGEPATH, configuration.getPdfFullImagePath()));
        } else {
            // With no full image, the lines model must be non-null; null lines inside it are
            // skipped.
            GraphicSignatureLinesModel lines = info.getGraphicSignatureLinesModel();
            setLine(signer, lines.getFirstLine(), DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE);
            setLine(signer, lines.getSecondLine(), DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE);
            setLine(signer, lines.getThirdLine(), DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE);
            setLine(signer, lines.getFourthLine(), DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE);
            setLine(signer, lines.getFifthLine(), DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE);
        }

        // The reason comes from preferences, not the configuration; null or empty sends nothing.
        String reason = preferences.getGraphicSignatureReason();
        if (reason != null && !reason.isEmpty())
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_REASON, reason));
        // Location is sent only when both the geofence info and its address exist.
        if (info.getGeofenceInfo() != null && info.getGeofenceInfo().getAddress() != null)
            check(signer.setOption(DigitSign.DIGITSIGN_OPT_PDF_LOCATION, info.getGeofenceInfo().getAddress()));
    }

    /**
     * Sends the label, then the value. A null line sends neither, and a rejected label stops
     * before the value is set.
     */
    private static void setLine(DigitSignAction signer, GraphicSignatureLineModel line, int labelOption, int valueOption) throws CryptokiException {
        if (line == null) return;
        check(signer.setOption(labelOption, line.getLabel()));
        check(signer.setOption(valueOption, line.getValue()));
    }

    /**
     * Zero means success. Any other status, for example from a rejected setOption, becomes the
     * exception's code unchanged.
     */
    private static void check(long status) throws CryptokiException {
        if (status != 0) throw new CryptokiException(status);
    }
}
