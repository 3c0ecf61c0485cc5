/*
 * Builds the home-screen widget. Each update gives every widget instance three buttons that open
 * the sign, verify and history screens. It also gives each instance a list whose rows come from
 * WidgetService and open PreviewActivity through a shared template. sendRefreshBroadcast sends an
 * update broadcast addressed only to this provider. onReceive answers any update broadcast by
 * telling every instance to reload its list data, then lets the base class handle the rest.
 */
package com.belvovio.ddna.controller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.AppWidget.WidgetService;
import com.belvovio.ddna.view.HistoryActivity;
import com.belvovio.ddna.view.PreviewActivity;
import com.belvovio.ddna.view.WidgetCoordinatorActivity;

public class DigitalDNAKeyWidgetProvider extends AppWidgetProvider {

    public static String ITEM_SELECTED_KEY = "Bit4idApp.ItemSelectedKey";
    private static final String LOG_TAG = "DigitalDNAKeyWidgetProvider";

    /**
     * Rebuilds the whole RemoteViews for each id and pushes it with updateAppWidget, so a later
     * update replaces every click target and the adapter rather than adding to them.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for(int i = 0 ; i< appWidgetIds.length ; i++){
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.digitaldnakey_widget);


            // always go to coordinator activity
            Intent intent = new Intent(context, WidgetCoordinatorActivity.class);
            // go to SIGN
            intent.putExtra(WidgetCoordinatorActivity.WIDGET_ACTION, 2);
            // Sign and verify both target WidgetCoordinatorActivity and differ only in the
            // WIDGET_ACTION extra, which PendingIntent matching ignores. The distinct request
            // codes 1 and 2 keep them apart. Otherwise FLAG_UPDATE_CURRENT would let the later
            // extra (3) overwrite the earlier one (2), and both buttons would open verify.
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else{
                pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteView.setOnClickPendingIntent(R.id.widg_gotosign, pendingIntent);

            // History needs no extra; its own request code 3 keeps it from matching another
            // button's PendingIntent.
            Intent historyIntent = new Intent(context, HistoryActivity.class);
            PendingIntent historyPendingIntent;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                historyPendingIntent = PendingIntent.getActivity(context, 3, historyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else{
                historyPendingIntent = PendingIntent.getActivity(context, 3, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteView.setOnClickPendingIntent(R.id.widg_gotohistory, historyPendingIntent);

            Intent verifyIntent = new Intent(context, WidgetCoordinatorActivity.class);
            verifyIntent.putExtra(WidgetCoordinatorActivity.WIDGET_ACTION, 3); // go to VERIFY
            PendingIntent verifyPendingIntent;

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                verifyPendingIntent = PendingIntent.getActivity(context, 2, verifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else{
                verifyPendingIntent = PendingIntent.getActivity(context, 2, verifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            remoteView.setOnClickPendingIntent(R.id.widg_gotoverify, verifyPendingIntent);


            //il widget può solo leggere da un set di dati remoti tramite remoteAdapter (fornito da WidgetService)

            Intent svcIntent = new Intent(context,WidgetService.class);
            // RemoteViews cannot fill the list directly; the rows come from the remote adapter
            // service named by this intent.
            remoteView.setRemoteAdapter(R.id.widgetList,svcIntent);


            //template della pending intent lanciata dagli elementi della lista: apre PreviewActivity
            Intent startIntent = new Intent(context,PreviewActivity.class);
            PendingIntent startPendingIntent;

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                // Request code 0 keeps the list template separate from the three button intents.
                // Mutable, so each row's fill-in extras (mime_type, EXTRA_STREAM) reach PreviewActivity.
                startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else{
                startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Row clicks merge this template with each row's fill-in intent, so no PendingIntent
            // is set on the individual list items.
            remoteView.setPendingIntentTemplate(R.id.widgetList,startPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId,remoteView);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    /**
     * The explicit component means only this provider receives the broadcast, and the broadcast
     * carries no widget ids.
     */
    public static void sendRefreshBroadcast(Context context){
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context,DigitalDNAKeyWidgetProvider.class));
        context.sendBroadcast(intent);

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any update broadcast, from the system or from sendRefreshBroadcast, makes every instance
        // of this widget reload its list data through the remote adapter.
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(new ComponentName(context,DigitalDNAKeyWidgetProvider.class)),R.id.widgetList);
        }

        // The base class dispatches onUpdate only when the broadcast carries widget ids, so the
        // refresh broadcast reloads the list data without rebuilding the views.
        super.onReceive(context, intent);

    }
}
