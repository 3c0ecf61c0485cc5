package com.belvovio.ddna.controller.task;

import android.os.AsyncTask;

import com.belvovio.ddna.controller.intent.OnIntentCompleteListener;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Leaves the signed result on the @firma storage servlet for the requesting page
 * ("op=put&v=1_0&id=...&dat=..."). The servlet answers "OK"; anything else is its error message.
 * The listener gets null on success, or the reason of the failure.
 */
public class SendDataTask extends AsyncTask<Void, Void, String> {

  private final String sessionId;
  private final String storageServletUrl;
  private final String data;
  private final OnIntentCompleteListener listener;

  public SendDataTask(String sessionId, String storageServletUrl, String data, OnIntentCompleteListener listener) {
    this.sessionId = sessionId;
    this.storageServletUrl = storageServletUrl;
    this.data = data;
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Void... voids) {
    try {
      String body = "op=put&v=1_0&id=" + URLEncoder.encode(sessionId, "UTF-8")
              + "&dat=" + URLEncoder.encode(data, "UTF-8");
      String reply = new String(DownloadFileTask.post(new URL(storageServletUrl), body), StandardCharsets.UTF_8).trim();
      return "OK".equals(reply) ? null : reply;
    } catch (IOException e) {
      e.printStackTrace();
      return e.getLocalizedMessage();
    }
  }

  @Override
  protected void onPostExecute(String error) {
    listener.onComplete(error);
  }
}
