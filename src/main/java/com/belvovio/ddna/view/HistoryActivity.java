/*
 * Lists the files this app has signed or timestamped, newest first, and lets the user open or
 * share each one. loadHistory gathers files from the storage folder and, when timestamps are
 * supported, from the timestamps folder, hiding any file that has a detached timestamp beside it.
 * onResume rebuilds the list from it each time the screen returns, so files created elsewhere show
 * up. previewIntent and fillPreviewExtras are static so other code can build the same
 * PreviewActivity intent. The adapter's share button sends either the file alone or a detached
 * timestamp together with its original.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.DateTimeUtils;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The signed and timestamped files, newest first. A tap opens the file in PreviewActivity; the
 * share button sends it (a detached timestamp together with its original).
 */
public class HistoryActivity extends TaskActivity {

    /**
     * Must match the authority of the declared FileProvider, or getUriForFile throws for every
     * file.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.belvovio.uanataca.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setupHeader(true);
        injectTabBar(R.id.bottom_navigation, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final List<File> files = loadHistory(this);
        ListView list = findViewById(R.id.historyList);
        // Exactly one of the list and the empty-state view is visible.
        list.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.historyEmpty).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new HistoryAdapter(this, files));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The captured list is the one the adapter shows, so the clicked position maps
                // straight to its file.
                startActivity(previewIntent(HistoryActivity.this, files.get(position)));
            }
        });
    }

    /**
     * The intent that opens a history file in PreviewActivity (the widget's rows fill in the same
     * extras).
     */
    public static Intent previewIntent(Context context, File file) {
        Intent intent = new Intent(context, PreviewActivity.class);
        fillPreviewExtras(context, intent, file);
        return intent;
    }

    public static void fillPreviewExtras(Context context, Intent intent, File file) {
        // The content URI with FLAG_GRANT_READ_URI_PERMISSION lets the receiving activity read the
        // private file without a path. WidgetCoordinatorActivity also fills the "mime_type" key.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        intent.putExtra("mime_type", FileUtils.getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Files of the storage folder and, where timestamps are supported, of the timestamps folder,
     * newest first. The copy of an original kept beside its detached timestamp is left out.
     */
    public static List<File> loadHistory(Context context) {
        List<File> files = new ArrayList<>();
        addFiles(files, FileUtils.getStorageDir(context));
        if (ConfigurationManager.isTimestampSupported(context))
            addFiles(files, FileUtils.getTimestampsStorageFolder(context));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so larger lastModified values come first, giving
                // newest-first order.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return files;
    }

    private static void addFiles(List<File> files, File folder) {
        File[] content = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which here just adds
        // nothing.
        if (content == null) return;
        for (File file : content) {
            if (!file.isFile()) continue;
            // A file with a sibling named by appending ".tsr" or ".tst" is the original kept next
            // to its detached timestamp. With "a.pdf" and "a.pdf.tsr", only "a.pdf.tsr" is listed,
            // and sharing it brings the original along.
            if (new File(file.getPath() + ".tsr").exists() || new File(file.getPath() + ".tst").exists()) continue;
            files.add(file);
        }
    }

    private static class HistoryAdapter extends ArrayAdapter<File> {
        private final TaskActivity activity;

        HistoryAdapter(TaskActivity activity, List<File> files) {
            super(activity, R.layout.history_list_item, files);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed. A recycled row may belong to another
            // file, so every field and the click listener below are set again on each call.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, parent, false);
            final File file = getItem(position);
            ((TextView) view.findViewById(R.id.historyFileName)).setText(file.getName());
            ((TextView) view.findViewById(R.id.historyFileDate)).setText(
                    DateTimeUtils.formatDateTime(new Date(file.lastModified()), "dd/MM/yyyy HH:mm", TimeZone.getDefault()));
            view.findViewById(R.id.historyShareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A detached timestamp is shared together with the path FileUtils gives
                        // for it without its extension, which is the original that addFiles kept
                        // out of the list.
                        if (FileUtils.isTimestampFileDetached(file.getAbsolutePath())) {
                            ShareActivityHelper.share(activity, new String[]{file.getPath(), FileUtils.getFilePathWithoutExtension(file.getAbsolutePath())});
                        } else {
                            ShareActivityHelper.share(activity, file.getPath());
                        }
                    } catch (Exception e) {
                        // A failed share is reported to the user as a message rather than thrown.
                        activity.showMessage(e.getMessage(), true);
                    }
                }
            });
            return view;
        }
    }
}
