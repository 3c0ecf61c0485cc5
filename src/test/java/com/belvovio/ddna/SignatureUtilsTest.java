/*
 * Checks that SignatureUtils takes a signature's algorithm from its signatureAlgorithm text node
 * alone, mapping a known identifier to a JCA name and passing an unknown one through, and that it
 * reads a compact date string as UTC, giving null for text it cannot parse.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.extensions.SignatureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureUtilsTest {

    @Test
    public void reportNamesTheSignatureAlgorithmAndReadsUtcDates() {
        SignatureNode node = new SignatureNode();
        assertNull(SignatureUtils.getSignatureAlgorithm(node));
        node.textnodes.put("digestAlgorithm", "2.16.840.1.101.3.4.2.1");
        // A digest algorithm on its own is not enough, because the result still comes only from
        // the signatureAlgorithm node.
        assertNull(SignatureUtils.getSignatureAlgorithm(node));
        node.textnodes.put("signatureAlgorithm", "1.2.840.113549.1.1.11");
        assertEquals("SHA256withRSA", SignatureUtils.getSignatureAlgorithm(node));
        node.textnodes.put("signatureAlgorithm", "1.2.3.4");
        // An identifier with no known name comes back unchanged rather than as null.
        assertEquals("1.2.3.4", SignatureUtils.getSignatureAlgorithm(node));

        // The twelve digits are read year to second as UTC, so the exact epoch value holds in any
        // machine time zone.
        assertEquals(1700000000000L, SignatureUtils.extractDate("231114221320").getTime());
        // Unparsable text yields null, not an exception.
        assertNull(SignatureUtils.extractDate("not a date"));
    }
}
