/*
 * Runs one form POST in the background and reports either the reply bytes or an error to the
 * listener. doInBackground records any failure in the errorReason and error fields and returns
 * null. onPostExecute treats that null as the signal to report those fields.
 */
package com.belvovio.ddna.controller.task;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the data a signing request left on the @firma retrieve servlet under fileId
 * ("op=get&v=1_0&id=..."). A reply starting with "err-" is the servlet's error message.
 */
public class DownloadFileTask extends AsyncTask<Void, Void, byte[]> {

  public interface DownloadDataListener {
    void onDownloadingDataSuccess(byte[] data);

    void onDownloadingDataError(String reason, Throwable error);
  }

  private final String fileId;
  private final URL retrieveServlet;
  private final DownloadDataListener listener;
  /**
   * error stays null when the servlet answered with "err-" text, so listeners must accept a null
   * Throwable.
   */
  private String errorReason;
  private Throwable error;

  public DownloadFileTask(String fileId, URL retrieveServlet, DownloadDataListener listener) {
    this.fileId = fileId;
    this.retrieveServlet = retrieveServlet;
    this.listener = listener;
  }

  @Override
  protected byte[] doInBackground(Void... voids) {
    try {
      // fileId is URL-encoded so it cannot add extra form fields; "a&b" is sent as "a%26b".
      byte[] data = post(retrieveServlet, "op=get&v=1_0&id=" + URLEncoder.encode(fileId, "UTF-8"));
      // The reply is decoded only to test the prefix; the success path returns the raw bytes
      // unchanged.
      String text = new String(data, StandardCharsets.UTF_8);
      if (text.startsWith("err-")) {
        errorReason = text;
        return null;
      }
      // An empty reply gives a zero-length array, not null, so it counts as success.
      return data;
    } catch (IOException e) {
      errorReason = "Unable to download the data";
      error = e;
      return null;
    }
  }

  @Override
  protected void onPostExecute(byte[] data) {
    if (data != null) {
      listener.onDownloadingDataSuccess(data);
    } else {
      listener.onDownloadingDataError(errorReason, error);
    }
  }

  /**
   * POSTs the form body and returns the reply; a status other than 200 is an IOException.
   */
  static byte[] post(URL url, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      // Checked after the body is written. On any status other than 200 the reply body is never
      // read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          reply.write(buffer, 0, read);
        }
        return reply.toByteArray();
      }
    } finally {
      // Runs on failure too, so a thrown IOException still releases the connection.
      connection.disconnect();
    }
  }
}
