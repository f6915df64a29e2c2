/*
 * One instance makes one request: doInBackground reads the whole body into memory, and its return
 * value reaches onPostExecute, which passes it on to the delegate.
 */
package com.dravenix.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// GETs a url off the main thread and hands the answer's body to processFinish on it; "" when the request fails.
public class MyAsyncTaskUrl extends AsyncTask<Void, Void, String> {

    AsyncResponseUrl delegate;
    String url;

    public MyAsyncTaskUrl(AsyncResponseUrl delegate, Context context, String url, String header, int type) {
        this.delegate = delegate;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read can each wait up to 15 seconds before a timeout exception
            // turns the result into "".
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            // getInputStream throws for HTTP error statuses, so those answers also end up as "".
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the answer declares.
                return body.toString("UTF-8");
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String output) {
        delegate.processFinish(output);
    }
}
