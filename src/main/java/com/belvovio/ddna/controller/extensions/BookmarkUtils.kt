@file:JvmName("BookmarkUtils")

package com.belvovio.ddna.controller.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import com.belvovio.ddna.model.Bookmark

fun Bookmark.bookmarkDrawableIcon(context: Context): Drawable? =
    try {
        // The icon is tried first as an asset name. It is read as a file path only if opening the
        // asset throws.
        context.assets.open(icon).use { inputStream ->
            Drawable.createFromStream(inputStream, null)
        }
    } catch (e: Exception) {
        // Not an asset: fall back to treating the icon as a file path
        try {
            Drawable.createFromPath(icon)
        } catch (e: Exception) {
            // When both lookups fail, the result is null.
            e.printStackTrace()
            null
        }
    }
