package com.belvovio.ddna.controller.task;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] (a URL) into the local file params[1]. The value is 0 on success, the HTTP
 * status when the server refuses, or -1 when the transfer fails; it is never null.
 */
public class HttpDownloadTask extends CryptokiAsyncTask<String, Long> {

  public HttpDownloadTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<Long> doInBackground(String... params) {
    if (params.length < 2) {
      return new AsyncTaskResult<Long>(-1L);
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(params[0]).openConnection();
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        return new AsyncTaskResult<Long>((long) status);
      }
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(params[1])) {
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }
      return new AsyncTaskResult<Long>(0L);
    } catch (IOException e) {
      e.printStackTrace();
      return new AsyncTaskResult<Long>(-1L);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
