/*
 * Tries one camera URL on a background thread and, if the reply is a multipart MJPEG stream, hands
 * it to the controller on the UI thread. doInBackground sends a GET with a 20-second connect
 * timeout and optional Basic auth. onPostExecute checks the status, content type and boundary,
 * wraps the body in an MjpegInputStream, calls startStream and then posts a code-1 message to the
 * controller's handler. Several tasks may race, and onPostExecute runs on one thread. The first
 * reply that arrives while the controller is not running wins, and later replies shut their
 * connections down in the finally block.
 */
package com.gallalio.android.stream;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Base64;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class HttpConnectTask extends AsyncTask<String, Void, HttpResponse> {
    final StreamController controller;
    private String url = "";
    private DefaultHttpClient httpClient;

    HttpConnectTask(StreamController controller) {
        this.controller = controller;
    }

    @Override
    protected final HttpResponse doInBackground(String... params) {
        return connect(params);
    }

    private HttpResponse connect(String... params) {
        try {
            // params must hold url, username and password in that order; a missing entry throws
            // and is caught, giving null.
            url = params[0];
            final String username = params[1];
            final String password = params[2];
            final BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
            httpClient = new DefaultHttpClient(httpParams);
            final HttpGet httpGet = new HttpGet(URI.create(url));
            httpGet.setHeader("Accept", "multipart/x-mixed-replace");
            httpGet.setHeader("User-Agent", "IP Camera mjpeg viewer for Android On " + Build.MODEL);
            if (username.length() > 0 || password.length() > 0) {
                final String auth = username + ":" + password;
                // Credentials go out as user:password in Base64; trim drops the trailing newline
                // that Base64.DEFAULT adds.
                httpGet.addHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim());
            }
            final HttpResponse resp = httpClient.execute(httpGet);
            // A task cancelled while the request was in flight shuts its client down and returns
            // null instead of keeping the connection.
            if (!isCancelled()) return resp;
            httpClient.getConnectionManager().shutdown();
            return null;
        } catch (Exception ex) {
            // Any failure, such as a timeout, a bad URL or a missing parameter, yields null, which
            // onPostExecute treats as no stream.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(HttpResponse res) {
        boolean streaming = false;
        try {
            // Only a non-null response counts, and only while no stream is running, so a reply
            // from a second camera is discarded.
            if (res != null && !controller.isRunning()) {
                StatusLine statusLine = res.getStatusLine();
                HttpEntity entity = res.getEntity();
                if (statusLine == null || entity == null || statusLine.getStatusCode() != HttpStatus.SC_OK)
                    return;
                Header contentHeader = entity.getContentType();
                if (contentHeader == null || !contentHeader.getValue().toLowerCase().contains("multipart/x-mixed-replace")) {
                    return;
                }
                // The boundary is the text after the first '=' with quotes removed: a content type
                // ending in boundary="frame" gives frame, and then --frame. A header without '='
                // throws and falls through to the finally block.
                String boundary = contentHeader.getValue().split("=")[1].replace("\"", "");
                boundary = boundary.startsWith("--") ? boundary : "--" + boundary;
                MjpegInputStream stream = new MjpegInputStream(entity.getContent(), boundary.getBytes());
                // A second check closes the body if the task was cancelled or the controller is
                // already running.
                if (controller.isRunning() || isCancelled()) {
                    stream.close();
                    return;
                }
                controller.startStream(stream);
                streaming = true;
                // Tells the callback that streaming began. arg1 and arg2 carry the last known
                // frame size, which EventHandler does not read.
                final Message message = new Message();
                message.obj = "";
                message.arg1 = controller.frameWidth;
                message.arg2 = controller.frameHeight;
                message.what = 1;
                controller.handler.sendMessage(message);
            }
        } catch (Exception ignored) {
        } finally {
            // A response that is not streamed gives up its connection.
            if (!streaming && httpClient != null) httpClient.getConnectionManager().shutdown();
        }
    }
}
