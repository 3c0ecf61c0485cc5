/*
 * Holds an image as an optional file path plus Base64 text and decodes the text into a bitmap on
 * demand. toString and from join and split both fields on SEPARATOR, so a model can travel as one
 * string.
 */
package com.belvovio.ddna.model

import android.graphics.Bitmap
import android.util.Base64
import com.belvovio.ddna.controller.extensions.toBitmap
import java.io.File
import java.io.Serializable

data class ImageFileModel(val filePath: String = "", val base64Content: String) : Serializable {

    val fileExists: Boolean
        get() = !filePath.isEmpty() && File(filePath).exists()

    val file: File?
        get() = if (filePath.isEmpty()) null else File(filePath)

    val bitmap: Bitmap?
        get() {
            // Any decoding failure, including malformed Base64, yields null instead of throwing.
            try {
                val bytes = Base64.decode(base64Content, Base64.DEFAULT)
                return bytes.toBitmap()
            } catch (e: Exception) {
                return null
            }

        }

    fun exists(): Boolean {
        return fileExists || !base64Content.isEmpty()
    }

    override fun toString(): String {
        return """
            $filePath$SEPARATOR$base64Content
        """.trimIndent()
    }

    companion object {
        const val SEPARATOR = "###"

        fun from(value: String): ImageFileModel {
            val list = value.split(SEPARATOR)
            // Without SEPARATOR the split gives one element, so path and content both become the
            // whole input.
            return ImageFileModel(list.first(), list.last())
        }
    }
}
