/*
 * Supplies the rows of the home-screen widget's collection. The service hands out a new factory
 * per request. The factory reloads the history on onDataSetChanged and keeps at most MAX_ROWS
 * files. It builds one row per file with the file's name, its last-modified date and a fill-in
 * intent that the widget's template completes on click.
 */
package com.belvovio.ddna.controller.AppWidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.DateTimeUtils;
import com.belvovio.ddna.view.HistoryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Feeds the widget's list with the most recent signed and timestamped files. Each row fills in
 * mime_type and EXTRA_STREAM for the PreviewActivity template of the widget.
 */
public class WidgetService extends RemoteViewsService {

    private static final int MAX_ROWS = 10;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RecentFilesFactory(getApplicationContext());
    }

    private static class RecentFilesFactory implements RemoteViewsFactory {
        private final Context context;
        private List<File> files = new ArrayList<>();

        RecentFilesFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            List<File> all = HistoryActivity.loadHistory(context);
            // Copies the sublist so the rows do not depend on the list returned by loadHistory.
            // For example, 25 history entries give 10 rows, 3 give 3, and none give an empty
            // widget.
            files = new ArrayList<>(all.subList(0, Math.min(MAX_ROWS, all.size())));
        }

        @Override
        public void onDestroy() {
            files.clear();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            File file = files.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
            row.setTextViewText(R.id.widgetItemName, file.getName());
            row.setTextViewText(R.id.widgetItemDate,
                    DateTimeUtils.formatDateTime(new Date(file.lastModified()), "dd/MM/yyyy HH:mm", TimeZone.getDefault()));
            Intent fillIn = new Intent();
            HistoryActivity.fillPreviewExtras(context, fillIn, file);
            row.setOnClickFillInIntent(R.id.widgetItem, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, hence hasStableIds() is false: a reload can put another file at
            // the same position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
