/*
 * Fetches a URL on a new thread per call and hands either the parsed JSON object or an error
 * message to the listener. The result goes through a Handler on the main looper, so the listener
 * runs on the main thread, once per fetch.
 */
package app.subreader;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs JSON off the main thread and hands the answer back on the main thread.
 */
public class AsyncHTTP {
  public static void fetchJSON(final URL url, final AsyncListener<JSONObject, String> listener) {
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          int status = connection.getResponseCode();
          // Codes of 400 and above give the error "HTTP <status> for <url>" without reading the
          // body.
          if (status >= 400) {
            connection.disconnect();
            post(main, null, "HTTP " + status + " for " + url, listener);
            return;
          }
          InputStream input = connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1; ) body.write(buffer, 0, read);
          input.close();
          post(main, new JSONObject(body.toString("UTF-8")), null, listener);
        } catch (Exception e) {
          // Any failure, a body that is not a JSON object included, becomes the exception's
          // message; String.valueOf turns a null message into "null".
          post(main, null, String.valueOf(e.getMessage()), listener);
        }
      }
    }).start();
  }

  private static void post(Handler main, final JSONObject value, final String error, final AsyncListener<JSONObject, String> listener) {
    main.post(new Runnable() {
      @Override
      public void run() {
        // A non-null error wins; otherwise the value is delivered, even if it is null.
        if (error != null) listener.onError(error);
        else listener.onValue(value);
      }
    });
  }
}
