package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.controller.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the local file params[0] to the URL params[1] as the body of a POST, typed by the file's
 * extension. The value is 0 when the server accepts it (2xx), the HTTP status otherwise, or -1 when
 * the transfer fails; it is never null.
 */
public class HttpUploadTask extends CryptokiAsyncTask<String, Long> {

  public HttpUploadTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<Long> doInBackground(String... params) {
    if (params.length < 2) {
      return new AsyncTaskResult<Long>(-1L);
    }
    File file = new File(params[0]);
    String mimeType = FileUtils.getMimeType(file);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(params[1]).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(file.length());
      connection.setRequestProperty("Content-Type", mimeType != null ? mimeType : "application/octet-stream");
      try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }
      int status = connection.getResponseCode();
      return new AsyncTaskResult<Long>(status / 100 == 2 ? 0L : (long) status);
    } catch (IOException e) {
      e.printStackTrace();
      return new AsyncTaskResult<Long>(-1L);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
