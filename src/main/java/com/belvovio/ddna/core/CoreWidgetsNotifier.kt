/*
 * Broadcasts an intent that carries only a fixed custom action, with no extras or explicit target,
 * to request a widget refresh.
 */
package com.belvovio.ddna.core

import android.content.Context
import android.content.Intent
import kotlin.jvm.JvmStatic

object CoreWidgetsNotifier {
    @JvmStatic
    fun notifyToForceRefresh(context: Context) {
        val intent = Intent()
        intent.action = ACTION_WIDGET_UPDATE
        context.sendBroadcast(intent)
    }

    private const val ACTION_WIDGET_UPDATE = "com.belvovio.actions.widgets_update"
}
