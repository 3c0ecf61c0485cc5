/*
 * Extension helpers that render a laid-out view into a bitmap and save a bitmap as a PNG in the
 * activity's cache directory, returning an empty path on failure. JvmName exposes them to Java as
 * GraphicSignatureImageGenerator.
 */
@file:JvmName("GraphicSignatureImageGenerator")

package com.belvovio.ddna.view.graphicsignature.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

fun View.convertViewToBitmap(): Bitmap {

    // Uses the measured size, so the view must already be measured; RGB_565 has no alpha, and
    // white fills in when the view has no background.
    val b = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.RGB_565)
    val canvas = Canvas(b)
    background?.let {
        it.draw(canvas)
    } ?: canvas.drawColor(Color.WHITE)
    draw(canvas)
    return b
}

fun Bitmap.writeFileAndGetPath(activity: Activity, fileNameWithExtension: String): String  {

    val filePath = activity.cacheDir.toString() + "/" + fileNameWithExtension
    val fos = try {
        FileOutputStream(filePath)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        return ""
    }

    try {
        // Draws onto a white copy so transparent pixels become white in the PNG; the source is
        // recycled and must not be used afterwards.
        val bm = Bitmap.createBitmap(width, height, config)
        bm.eraseColor(Color.WHITE)
        val canvas = Canvas(bm)
        canvas.drawBitmap(this, 0f, 0f, null)

        this.recycle()

        // The quality value 100 has no effect for lossless PNG.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        return ""
    } finally {
        try {
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return filePath
}
