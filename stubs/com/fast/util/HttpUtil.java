// Stand-in for the mix-SDK host's HTTP helper: posts the params form-encoded off the main thread
// and hands the answer to the listener on the main thread.
package com.fast.util;

import android.os.Handler;
import android.os.Looper;

import com.fast.listener.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public enum HttpUtil {
  INSTANCE;

  public void post(String url, Map<String, String> params, ResponseListener listener) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      try {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
          if (form.length() > 0) {
            form.append('&');
          }
          form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
          mainHandler.post(() -> listener.onFailure("HTTP " + code));
          return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
          in.transferTo(body);
        }
        String json = body.toString(StandardCharsets.UTF_8);
        mainHandler.post(() -> listener.onResponse(json));
      } catch (IOException | RuntimeException e) {
        mainHandler.post(() -> listener.onFailure(e.toString()));
      }
    }).start();
  }
}
