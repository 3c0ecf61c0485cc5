/*
 * Runs in the background to timestamp one file. It picks a free output name in the timestamps
 * folder, copies the source beside it for detached formats, then configures the DigitSign time
 * stamper option by option and runs it. The first failing step stops the chain, deletes the new
 * output and any copy, and returns the error message. Success returns both paths, and the stamper
 * is deinitialised whichever way the try block ends.
 */
package com.belvovio.ddna.timestamp.tasks;

import android.app.Activity;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.ddna.timestamp.R;
import com.belvovio.ddna.timestamp.model.TimestampMakerResult;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.File;
import java.util.Locale;

/**
 * Timestamps one file with the chosen provider, in the chosen format, into the timestamps folder.
 * Arguments: the FileInfo, the format string (Constants.TIMESTAMP_FORMAT_*), the provider and the
 * calling activity. A detached timestamp (TSR, TST) is kept beside a copy of its original, named
 * as the timestamp without its extension.
 */
public class TimestampFileTask extends CryptokiAsyncTask<Object, TimestampMakerResult> {

    public TimestampFileTask(Activity activity) {
        super(activity, activity.getString(R.string.timestamping_file));
    }

    @Override
    protected AsyncTaskResult<TimestampMakerResult> doInBackground(Object... params) {
        // Fewer than three arguments return an IllegalArgumentException result instead of failing
        // with an index error.
        if (params.length < 3) return new AsyncTaskResult<>(new IllegalArgumentException());
        FileInfo fileInfo = (FileInfo) params[0];
        String format = (String) params[1];
        TimestampProviderModel provider = (TimestampProviderModel) params[2];

        File folder = FileUtils.getTimestampsStorageFolder(getContext());
        String sourcePath = fileInfo.getPath();
        // A null display name falls back to the last segment of the source path.
        String name = fileInfo.getName() != null ? fileInfo.getName() : new File(sourcePath).getName();
        boolean detached = Constants.TIMESTAMPS_DETACHED.contains(format);
        // The extension is the format lower-cased, e.g. format "TSR" and name report.pdf give
        // report.pdf.tsr.
        File output = freeFile(folder, name, "." + format.toLowerCase(Locale.ROOT), detached);
        if (detached) {
            String original = FileUtils.getFilePathWithoutExtension(output.getPath());
            if (!FileUtils.copyFile(sourcePath, original))
                return new AsyncTaskResult<>(new Exception(getContext().getString(R.string.timestamp_failed)));
            // From here on sourcePath is the copy, so the result and the cleanup below refer to it
            // and never to the user's own file.
            sourcePath = original;
        }

        DigitSignAction timeStamper = DigitSign.getTimeStamper(getContext().getAssets());
        try {
            // Each setOption runs only while status is still 0. The first non-zero code skips the
            // remaining options and doAction and becomes the reported error.
            long status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, sourcePath);
            if (status == 0) status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, output.getPath());
            if (status == 0) status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_URL, provider.getUrl());
            // Username, password and policy OID are optional: null or empty values are never
            // passed to the stamper.
            if (status == 0 && notEmpty(provider.getUsername()))
                status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_USERNAME, provider.getUsername());
            if (status == 0 && notEmpty(provider.getPassword()))
                status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_PASSWORD, provider.getPassword());
            if (status == 0 && notEmpty(provider.getPolicyOid()))
                status = timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_OID, provider.getPolicyOid());
            if (status == 0) status = timeStamper.doAction();

            // Cleanup removes the partial output and, for detached formats, only the copy made
            // above.
            if (status != 0) {
                output.delete();
                if (detached) new File(sourcePath).delete();
                return new AsyncTaskResult<>(new Exception(ErrorMessageManager.getErrorMessage(status)));
            }
            // Status is 0 here, so the result code always reports success.
            return new AsyncTaskResult<>(new TimestampMakerResult(status, sourcePath, output.getPath()));
        } finally {
            // Runs after both returns, and also when an option call throws.
            timeStamper.deinit();
        }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * name + extension in the folder, or "name (n)" + extension when that (or, for a detached
     * timestamp, the copy of the original beside it) is taken.
     */
    private static File freeFile(File folder, String name, String extension, boolean detached) {
        String base = name;
        File file = new File(folder, base + extension);
        // The loop continues while the timestamp name is taken or, for detached formats, the
        // extension-less copy name is taken. E.g. with report.pdf.tsr taken, the next try is
        // "report.pdf (1).tsr" with the copy named "report.pdf (1)".
        for (int n = 1; file.exists() || (detached && new File(folder, base).exists()); n++) {
            base = name + " (" + n + ")";
            file = new File(folder, base + extension);
        }
        return file;
    }
}
