/*
 * Resolves a file Uri and an optional display name from the launching intent, then runs
 * FileInfoTask on that Uri to load information about the file. On success it passes the result and
 * a readable size string to the subclass's showFileInfo on the UI thread. On failure it either
 * ends the activity with an error result or shows a message. The Uri is taken first from
 * ACTION_VIEW data or ACTION_SEND's stream, then from a ddnasign-scheme path outside the app's
 * data directory, then from the EXTRA_STREAM extra.
 */
package com.belvovio.ddna.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.FileInfoTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.R;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.view.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Activity che espone la visualizzazione delle informazioni sul file
 * Implementa gli eventi che devono succedere nel momento in cui si vogliano caricare le informazioni sul file
 */
public abstract class FileInfoBaseActivity extends BaseActivity {
    /**
     * Set from the EXTERNAL_APP extra in onCreate, before any error can be reported, and read by
     * onRetrieveFileInfoError to choose between returning a result and showing a message.
     */
    protected boolean externalActivityCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        externalActivityCalled = intent.getBooleanExtra(Constants.EXTERNAL_APP, false);

        Uri intentData = getUriFromOtherApps(intent);

        // Stays null unless a name comes from the content Uri or from the FILENAME extra; null
        // keeps the name the task produced.
        String filename = null;
        if (intentData != null) {
            filename = FileUtils.getFileName(this, intentData);
        } else if (intentData == null) {
            // The whole intent is serialized with toUri(0) and reparsed so its scheme can be
            // compared with the ddnasign scheme.
            Uri data = Uri.parse(intent.toUri(0));
            if (data != null && data.getScheme() != null && data.getScheme().equals(Constants.DDNA_SIGN_SCHEME)) {
                //schema ddnasign: il percorso del file è nell'uri
                String path = data.getPath();
                // A path inside the app's own data directory is not used, so intentData stays null
                // unless EXTRA_STREAM supplies one, and checkData then reports an error.
                if (path != null && !isInsideAppDataDir(path)) {
                    intentData = Uri.parse("file://" + path);
                }
            }

            if (intentData == null && getIntent().getExtras() != null) {
                intentData = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            }

            if (intent.hasExtra(Constants.FILENAME))
                filename = intent.getStringExtra(Constants.FILENAME);
        }

        checkData(filename, intentData);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing; the separator
     * suffix keeps a sibling such as dataDir + "2" from counting as inside.
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as inside, so it is refused.
            return true;
        }
    }

    /**
     * Returns null for any other action, which sends onCreate to its fallback sources.
     */
    private Uri getUriFromOtherApps(Intent intent) {
        Uri data = null;

        //controllo i parametri in entrata nel caso in cui siamo stati chiamati come visualizzatore
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            data = intent.getData();
            //controllo i parametri in entrata nel caso in cui siamo stati chiamati tramite condivisione
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            data = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);

        return data;
    }

    protected void onRetrieveFileInfoError(Exception exc) {
        if (externalActivityCalled) {
            setResult(Constants.FILE_READ_ERROR);
            finish();
        } else {
            // The generic text is used only when the exception has no message, as for the null Uri
            // case in checkData.
            String s = getString(R.string.file_access_error_generic);

            if (exc.getMessage() != null) {
                s = exc.getMessage();

                if (exc.getMessage().equals("StorageFileLoadException[connection_failure]"))
                    s = String.format(getString(R.string.file_not_downloaded), "");
            }

            showMessage(s,true);
        }

    }

    /**
     * The task runs asynchronously, so onCreate returns before the file information arrives
     * through the listener.
     */
    private void checkData(final String fileName, Uri intentData) {
        //controllo dell'uri non nullo
        if (intentData == null) {
            onRetrieveFileInfoError(new IllegalArgumentException());
            return;
        }

        FileInfoTask task = new FileInfoTask(this, getString(R.string.loading_file));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                if (result.getException() != null) {
                    onRetrieveFileInfoError(result.getException());
                } else {
                    final FileInfo info = (FileInfo) result.getValue();

                    // The name resolved in onCreate overrides the one produced by the task.
                    if (fileName != null)
                        info.setName(fileName);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileInfoChanged(info);
                        }
                    });
                }
            }
        });

        task.execute(intentData);
    }

    private void fileInfoChanged(FileInfo info) {
        showFileInfo(info, formatFileSize(info));
    }

    /**
     * Sizes above Constants.MBValue are shown in MB, others in KB, with the default locale's
     * decimal separator; 5242880 bytes gives 5242880 / 1024 / 1024 = "5.00 MB" when it is above
     * that limit.
     */
    private String formatFileSize(FileInfo info) {
        if (info.getSize() > Constants.MBValue) {
            return String.format(Locale.getDefault(), "%.2f %s", info.getSize() / 1024f / 1024f, "MB");
        } else {
            return String.format(Locale.getDefault(), "%.2f %s", info.getSize() / 1024f, "KB");
        }
    }

    protected abstract void showFileInfo(FileInfo info, String formattedSize);
}
