/*
 * Converts image data between byte arrays, bitmaps, PNG Base64 text and ImageFileModel records.
 */
package com.belvovio.ddna.controller.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.belvovio.ddna.model.ImageFileModel
import java.io.ByteArrayOutputStream
import java.io.File

fun ByteArray.toBitmap(): Bitmap = BitmapFactory.decodeByteArray(this, 0, this.size)

fun Bitmap.toBase64String(): String =
    ByteArrayOutputStream().use { byteArrayOutputStream ->
        compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        // PNG is lossless, so the quality value 100 has no effect, and Base64.DEFAULT inserts line
        // breaks into the output.
        Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

/**
 * Returns null when the file is missing or cannot be decoded as an image. Otherwise it pairs the
 * absolute path with a Base64 re-encoding of the decoded pixels, not the file's own bytes.
 */
fun File.toImageFileModel(): ImageFileModel? =
    if (!exists()) {
        null
    } else {
        val path = absolutePath
        val bitmap = BitmapFactory.decodeFile(absolutePath)
        val b64 = bitmap?.toBase64String()

        b64?.let { ImageFileModel(path, it) }
    }
