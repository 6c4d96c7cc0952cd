/*
 * Performs blocking HTTP GET requests and returns the response body as text, or null on a non-200
 * status, a null stream or any exception. Both overloads follow one path: get a connection from
 * SSLClient, apply one timeout to connect and read, ask for gzip, check the status, decode gzip
 * when the response says so, join the lines with CRLF, and release the connection and streams in
 * finally. The cookie overload also sends a Cookie header and logs the response code at GENERAL or
 * DETAIL log level.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.drm.util.SSLClient;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class DWHttpRequest {

    /**
     * Never throws: every failure is logged and turned into a null return, so callers must
     * null-check; an empty body comes back as "" and not null.
     */
    public static String retrieve(String urlStr, int timeOut) {
        InputStream instream = null;
        BufferedReader br = null;
        HttpURLConnection httpURLConnection = null;

        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Request Url = " + urlStr);
            }

            URL mUrl = new URL(urlStr);
            httpURLConnection =  SSLClient.getUrlConnection(urlStr, mUrl);
            httpURLConnection.setReadTimeout(timeOut);
            // The same timeOut in milliseconds bounds both connecting and each read; per
            // HttpURLConnection, zero means wait without limit.
            httpURLConnection.setConnectTimeout(timeOut);

            httpURLConnection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            httpURLConnection.setRequestProperty("accept", "*/*");
            // Asking for gzip lets the server compress, which is why the Content-Encoding check
            // below must pick the decoder; reading compressed bytes as text would give garbage.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestMethod("GET");

            // 发送请求
            httpURLConnection.connect();
            // getResponseCode can throw IOException on timeout or network failure, which goes to
            // the catch and yields null.
            int responseCode = httpURLConnection.getResponseCode();

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
            }
            // Only exactly 200 counts as success, so 204, 206 or a 3xx that was not followed all
            // return null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("CCLive", "Request error，Response code: " + responseCode);
                return null;
            }
            // 内容
            String acceptEncoding = httpURLConnection.getContentEncoding();
            // Substring match, so any Content-Encoding value containing "gzip" is decoded with
            // GZIPInputStream.
            if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                instream = new GZIPInputStream(httpURLConnection.getInputStream());
            } else {
                instream = httpURLConnection.getInputStream();
            }

            if (instream == null) {
                Log.e("CCLive", "Request " + urlStr + "Failed, NULL Entity Stream");
                return null;
            }

            // Read response to string
            br = new BufferedReader(new InputStreamReader(instream));
            // readLine strips each line terminator (\n, \r or \r\n), so appending "\r\n"
            // normalizes all line endings to CRLF; the InputStreamReader uses the platform default
            // charset.
            String responseContent = "";
            String tmp = "";
            while ((tmp = br.readLine()) != null) {
                responseContent += tmp + "\r\n";
            }

            // Drops only the final CRLF added by the loop: a body "a\nb\n" reads as lines "a" and
            // "b", builds "a\r\nb\r\n", and returns "a\r\nb"; a non-empty string always contains
            // that CRLF, so lastIndexOf never returns -1 here.
            if (!responseContent.equals("")) {
                responseContent = responseContent.substring(0,
                        responseContent.lastIndexOf("\r\n"));
            }

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
            }
            return responseContent;

        } catch (Exception e) {
            // Also catches MalformedURLException from new URL, so a bad URL string returns null,
            // like a network error.
            ELog.e("CCLive", "Request " + urlStr + "Failed, Reason = " + e.getLocalizedMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null returns and the exception path.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

            try {
                if (instream != null) {
                    instream.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the two-argument retrieve, except that cookie is sent unchanged as the Cookie
     * request header, and exceptions are logged through Log rather than ELog.
     */
    public static String retrieve(String urlStr, int timeOut, String cookie) {
        InputStream instream = null;
        BufferedReader br = null;
        HttpURLConnection httpURLConnection = null;

        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Request Url = " + urlStr);
            }

            // 建立连接
            URL mUrl = new URL(urlStr);
            httpURLConnection = SSLClient.getUrlConnection(urlStr, mUrl);
            httpURLConnection.setReadTimeout(timeOut);
            httpURLConnection.setConnectTimeout(timeOut);

            // 设置请求参数
            httpURLConnection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            httpURLConnection.setRequestProperty("accept", "*/*");
            // 设置传入的cookie
            httpURLConnection.setRequestProperty("Cookie", cookie);
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestMethod("GET");

            // 发送请求
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                // Logged before the status check, so non-200 codes are also reported at these
                // levels.
                Log.i("CCLive", "Response Code = " + responseCode + "");
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("CCLive", "Request error，Response code: " + responseCode);
                return null;
            }
            // 内容
            String acceptEncoding = httpURLConnection.getContentEncoding();
            if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                instream = new GZIPInputStream(httpURLConnection.getInputStream());
            } else {
                instream = httpURLConnection.getInputStream();
            }

            if (instream == null) {
                Log.e("CCLive", "Request " + urlStr + "Failed, NULL Entity Stream");
                return null;
            }
            // Read response to string
            br = new BufferedReader(new InputStreamReader(instream));
            String responseContent = "";
            String tmp = "";
            // Same CRLF joining and trailing-CRLF trimming as the first overload.
            while ((tmp = br.readLine()) != null) {
                responseContent += tmp + "\r\n";
            }

            if (!responseContent.equals("")) {
                responseContent = responseContent.substring(0,
                        responseContent.lastIndexOf("\r\n"));
            }

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
            }

            return responseContent;
        } catch (Exception e) {
            Log.e("CCLive", "Request " + urlStr + "Failed, Reason = " + e.getLocalizedMessage());
            return null;
        } finally {
            // Cleanup runs on every return path, as in the first overload.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            try {
                if (instream != null) {
                    instream.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
