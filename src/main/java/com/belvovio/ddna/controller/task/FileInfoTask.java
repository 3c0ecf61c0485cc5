package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.net.Uri;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.model.configuration.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads name, size and MIME type of the file behind uris[0] and copies its content to a cache file
 * ("ddna-" + name), whose path the FileInfo carries, so later steps work on a plain file.
 */
public class FileInfoTask extends CryptokiAsyncTask<Uri, FileInfo> {

  public FileInfoTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<FileInfo> doInBackground(Uri... uris) {
    if (uris.length < 1 || uris[0] == null) {
      return new AsyncTaskResult<FileInfo>(new IllegalArgumentException());
    }
    Uri uri = uris[0];
    try {
      String name = FileUtils.getFileName(getContext(), uri);
      File copy = new File(getContext().getCacheDir(), Constants.CACHE_FILE_PREFIX + new File(name).getName());
      long size = 0;
      try (InputStream in = getContext().getContentResolver().openInputStream(uri);
           OutputStream out = new FileOutputStream(copy)) {
        if (in == null) throw new FileNotFoundException(uri.toString());
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          size += read;
        }
      }
      return new AsyncTaskResult<FileInfo>(new FileInfo(name, copy.getAbsolutePath(), FileUtils.getMimeType(name), size));
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
      return new AsyncTaskResult<FileInfo>(e);
    }
  }
}
