package com.hdl.myhttputils;

import android.os.AsyncTask;

import com.hdl.myhttputils.a.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the myhttputils GET request, which no registry serves: new a_2().a(url).a(callback)
 * GETs url off the main thread and answers on it, with the body as a String on HTTP 200, else a Throwable.
 */
public class a_2 extends AsyncTask<Void, Void, Object> {
    private String url;
    private d callback;

    public a_2 a(String url) {
        this.url = url;
        return this;
    }

    public void a(d callback) {
        this.callback = callback;
        execute();
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != 200) {
                return new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, len);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Throwable) {
            callback.a((Throwable) result);
        } else {
            callback.a(result);
        }
    }
}
