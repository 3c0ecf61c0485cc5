/*
 * Holds the graphic signature settings and converts them to and from a JSONObject. serialize
 * writes each field under a fixed key and fromJson reads the same keys back, so a key renamed in
 * one must be renamed in the other. signatureImageType chooses which of the three image files
 * currentImage returns.
 */
package com.belvovio.ddna.model

import android.graphics.Bitmap
import com.belvovio.bit4signtool.sign.models.SignatureImageType
import java.io.IOException
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

data class GraphicSignatureModel(
    var isCustomLogoBitmapSetted: Boolean = false,
    var customLogoBitmap : ImageFileModel? = null,
    var initialsGraphometricalSignatureImageFile : ImageFileModel? = null,
    var fullGraphometricalSignatureImageFile : ImageFileModel? = null,
    var graphicSignatureShowDate: Boolean = false,
    var showLocation : Boolean = false,
    var signatureReason : String ? = null,
    var showSignatureReason :Boolean = false,
    var signatureImageType :SignatureImageType = SignatureImageType.LOGO  //Serve a mantenere in memoria il tipo di immagine scelta in precedenza,
): Serializable {

    companion object {
        @JvmStatic
        @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
        fun fromJson(json:JSONObject): GraphicSignatureModel{
            // getBoolean throws JSONException when its key is missing, so is_custom_logo,
            // show_date, show_location and show_reason are required, while the image paths and
            // reason are optional.
            val isCustomLogoBitmapSetted = json.getBoolean("is_custom_logo")
            // An image that was null in serialize has no key, so it comes back here as the empty
            // string passed to ImageFileModel.from.
            val customLogoBitmap = json.optString("custom_logo","")
            val customLogoBitmapModel = ImageFileModel.from(customLogoBitmap)
            val initialsGraphometricalSignatureImageFile = json.optString("initials_image_file","")
            val initialsGraphometricalSignatureImageFileModel = ImageFileModel.from(initialsGraphometricalSignatureImageFile)
            val fullGraphometricalSignatureImageFile = json.optString("full_graph_image_file","")
            val fullGraphometricalSignatureImageFileModel = ImageFileModel.from(fullGraphometricalSignatureImageFile)
            val isShowDate = json.getBoolean("show_date")
            val isShowLocation = json.getBoolean("show_location")
            // The null fallback keeps a missing reason null rather than turning it into an empty
            // string.
            val signatureReason = json.optString("reason",null)
            val isShowReason = json.getBoolean("show_reason")
            // The type is stored as its enum ordinal, so reordering the SignatureImageType
            // constants changes the meaning of saved data. A missing key falls back to NONE, not
            // to the constructor default of LOGO.
            val signatureImageType = SignatureImageType.valueOf( json.optInt("signature_image_type", SignatureImageType.NONE.ordinal))
            return GraphicSignatureModel(isCustomLogoBitmapSetted,customLogoBitmapModel,initialsGraphometricalSignatureImageFileModel,fullGraphometricalSignatureImageFileModel,isShowDate,isShowLocation,signatureReason,isShowReason,signatureImageType)
        }
    }

    /**
     * Ritorna il Bitmap dell'icona al momento selezionata per l'apposizione nel PAdES
     */
    val currentImage : Bitmap?
        get() {
            // NONE or any other unmatched type yields null, as does a selected type whose image
            // file or bitmap is null.
            return when(signatureImageType) {
                SignatureImageType.LOGO -> customLogoBitmap?.bitmap
                SignatureImageType.INITIALS -> initialsGraphometricalSignatureImageFile?.bitmap
                SignatureImageType.SIGNATURE -> fullGraphometricalSignatureImageFile?.bitmap
                else -> null
            }
        }

    @Throws(IOException::class, JSONException::class)
    fun serialize() : JSONObject {
        return JSONObject().apply {
            put("is_custom_logo", isCustomLogoBitmapSetted)
            // Passing null to put removes the key, so unset images and a null reason are left out
            // of the output.
            put("custom_logo", customLogoBitmap ?.toString())
            put("initials_image_file", initialsGraphometricalSignatureImageFile?.toString())
            put("full_graph_image_file",fullGraphometricalSignatureImageFile?.toString())
            put("show_date", graphicSignatureShowDate)
            put("show_location",showLocation)
            put("reason",signatureReason)
            put("show_reason",showSignatureReason)
            put("signature_image_type",signatureImageType.ordinal)
        }
    }
}
