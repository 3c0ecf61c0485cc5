package com.belvovio.ddna.controller.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvovio.ddna.controller.DigitalDNAKeyWidgetProvider;

/**
 * Receives "com.belvovio.actions.widgets_update" (a file signed or timestamped) and has the home
 * screen widgets reload their list of recent files.
 */
public class UpdatesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DigitalDNAKeyWidgetProvider.sendRefreshBroadcast(context);
    }
}
