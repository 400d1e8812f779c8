/*
 * Runs a plain HTTP GET and reports the result through a callback. get builds the full address
 * with toQuery and opens an HttpURLConnection on a new thread with connect and read timeouts. A
 * 2xx body is read as UTF-8 text through BDFile.toStringBuilder, and the outcome is reported as an
 * HttpNotifyCode together with the status code and the body. BDHttp has no instance fields, so
 * calls share no state.
 */
package com.bellatia.libjee.utils;

import com.draronix.qrcode.common.BDLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Each request runs on a new worker thread, and the listener is called from that thread.
 */
public class BDHttp {
    private static final String TAG = "BDHttp";

    /**
     * Applies separately to connecting and to each wait for data, so a slow download can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 15000;

    public enum HttpNotifyCode {
        SUCCESS,    // 2xx answer; responseText is its body
        FAILED,     // other HTTP status; responseText is null
        EXCEPTION   // no answer (connection or read error); responseCode is -1, responseText null
    }

    public interface OnHttpMethodListener {
        void onHttpMethodResult(HttpNotifyCode notifyCode, int responseCode, String responseText);
    }

    /**
     * params (may be null) are URL-encoded into the query string; null values are left out.
     */
    public void get(final String url, final Map<String, String> params, final OnHttpMethodListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpNotifyCode notifyCode;
                // Stays -1 when opening the connection or getResponseCode throws.
                int responseCode = -1;
                String responseText = null;
                HttpURLConnection conn = null;
                try {
                    // url is passed in so toQuery can tell whether it already carries a '?'.
                    String fullUrl = url + toQuery(url, params);
                    BDLog.i(TAG, "get: " + fullUrl);
                    conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    // This call sends the request and waits for the status line.
                    responseCode = conn.getResponseCode();
                    if (responseCode >= 200 && responseCode < 300) {
                        // toStringBuilder closes the input stream itself; the connection is
                        // released in the finally block.
                        responseText = BDFile.toStringBuilder(conn.getInputStream()).toString();
                        notifyCode = HttpNotifyCode.SUCCESS;
                    } else {
                        notifyCode = HttpNotifyCode.FAILED;
                    }
                } catch (IOException e) {
                    BDLog.e(TAG, e);
                    notifyCode = HttpNotifyCode.EXCEPTION;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                if (listener != null) {
                    // Called after the connection is closed, still on the worker thread.
                    listener.onHttpMethodResult(notifyCode, responseCode, responseText);
                }
            }
        }).start();
    }

    private static String toQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            // '?' goes only before the first entry that is kept, and only when url has no query
            // yet; every later entry gets '&'. A skipped null entry leaves sb empty, so the next
            // kept entry still gets '?'.
            sb.append(sb.length() == 0 && !url.contains("?") ? '?' : '&');
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
