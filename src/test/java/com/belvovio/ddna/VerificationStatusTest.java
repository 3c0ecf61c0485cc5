/*
 * Checks the status helpers of XMLNodeListUtils on hand-built nodes. A signature counts as fully
 * valid only with a valid legal reference, no recorded revocation error and an online check that
 * answered 200, and each of these is broken in turn from a valid base. Timestamps are found either
 * directly in the list or on a countersigner of a listed signature.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode;
import com.belvovio.bit4signtool.verifiers.nodes.TimeStamp;
import com.belvovio.bit4signtool.verifiers.nodes.XMLNode;
import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerificationStatusTest {

    /**
     * Builds a signature that passes every check tested here: legal reference 1 marked valid, HTTP
     * status 200 from the online check and OCSP as the revocation source; each case then changes a
     * single field.
     */
    private static SignatureNode validSignature() {
        SignatureNode node = new SignatureNode();
        node.legalReference = "1";
        node.isLegalReferenceValid = true;
        node.textnodes.put("volHttpStatusCode", "200");
        node.textnodes.put("revocationStatusSource", "OCSP");
        return node;
    }

    @Test
    public void signatureIsValidOnlyWhenIntactLegalUnrevokedAndCheckedOnline() {
        SignatureNode signature = validSignature();
        assertTrue(XMLNodeListUtils.isCompleteStatusValid(signature));
        // The valid case maps to the success string and colour resource pair.
        assertEquals(new Pair<>(R.string.signature_type_valid, R.color.verifier_success), XMLNodeListUtils.getSignatureStatusPair(signature));
        // With no revocation error the status reads good, paired with the source taken from
        // revocationStatusSource.
        assertEquals(new Pair<>("OCSP", "REVOCATION_STATUS_GOOD"), XMLNodeListUtils.getCertificateRevocationStatusInfo(signature));

        // The ERROR_CERT_REVOKED key alone, with an empty detail map, is enough to flip both the
        // overall status and the revocation status.
        signature.detailedErrors.errors.put("ERROR_CERT_REVOKED", new HashMap<>());
        assertFalse(XMLNodeListUtils.isCompleteStatusValid(signature));
        assertEquals(new Pair<>("OCSP", "REVOCATION_STATUS_REVOKED"), XMLNodeListUtils.getCertificateRevocationStatusInfo(signature));

        SignatureNode offline = validSignature();
        // A status other than 200, here 503, makes the signature invalid although nothing else
        // changed.
        offline.textnodes.put("volHttpStatusCode", "503");
        assertFalse(XMLNodeListUtils.isCompleteStatusValid(offline));
        SignatureNode agid = validSignature();
        agid.legalReference = "2";
        // Legal reference 2 also gives legal validity, while 3 does not.
        assertTrue(XMLNodeListUtils.getHasCertificateLegalValidity(agid));
        agid.legalReference = "3";
        assertFalse(XMLNodeListUtils.getHasCertificateLegalValidity(agid));
    }

    @Test
    public void timestampsAreFoundInCountersignaturesAndAlone() {
        SignatureNode countersigner = new SignatureNode();
        countersigner.signatureTimeStamp = new TimeStamp();
        SignatureNode countersigned = new SignatureNode();
        countersigned.countersigners.add(countersigner);
        // The first signature has no timestamp; the second has none of its own, but its
        // countersigner's is enough.
        assertTrue(XMLNodeListUtils.getHasTimestamp(Arrays.<XMLNode>asList(new SignatureNode(), countersigned)));
        // A bare TimeStamp node in the list counts by itself.
        assertTrue(XMLNodeListUtils.getHasTimestamp(Collections.<XMLNode>singletonList(new TimeStamp())));
        assertFalse(XMLNodeListUtils.getHasTimestamp(Collections.<XMLNode>singletonList(new SignatureNode())));
    }
}
