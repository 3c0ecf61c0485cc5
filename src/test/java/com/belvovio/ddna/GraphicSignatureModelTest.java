/*
 * Checks that GraphicSignatureModel survives a round trip through its JSON form, and that a stored
 * object without an image type reads back as NONE.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.ddna.model.GraphicSignatureModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GraphicSignatureModelTest {

    @Test
    public void imageTypeIsStoredByOrdinalAndDefaultsToNone() throws Exception {
        GraphicSignatureModel model = new GraphicSignatureModel();
        model.setSignatureImageType(SignatureImageType.INITIALS);
        model.setGraphicSignatureShowDate(true);
        model.setSignatureReason("Approval");

        // Serialised, turned into a string and parsed again, so only what the JSON holds survives:
        // the type, the date flag and the reason.
        GraphicSignatureModel read = GraphicSignatureModel.fromJson(new JSONObject(model.serialize().toString()));
        assertEquals(SignatureImageType.INITIALS, read.getSignatureImageType());
        assertTrue(read.getGraphicSignatureShowDate());
        assertEquals("Approval", read.getSignatureReason());

        // Removing the signature_image_type key from a fresh serialisation shows the default that
        // fromJson applies when the key is missing.
        JSONObject withoutType = model.serialize();
        withoutType.remove("signature_image_type");
        assertEquals(SignatureImageType.NONE, GraphicSignatureModel.fromJson(withoutType).getSignatureImageType());
    }
}
