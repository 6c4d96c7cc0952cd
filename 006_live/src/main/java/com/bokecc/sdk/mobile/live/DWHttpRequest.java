/*
 * Performs blocking HTTP GET requests and returns the response body as a String; the second
 * overload also sends a Cookie header. Each call opens its own connection through SSLClient,
 * applies one timeout to both connecting and reading, and asks for gzip. It decompresses the body
 * when the response declares gzip, then reads it line by line and rejoins the lines with "\r\n".
 * Only a 200 response yields text; any other status, or any Exception along the way, gives null.
 * The finally block disconnects and closes the streams on every exit path, and calls share no
 * state.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.util.HttpUtil;
import com.bokecc.sdk.mobile.util.SSLClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class DWHttpRequest {

	private static final String TAG = "HttpUtil";
	
	/**
     * 发送一个getRequest请求
     *
     * @param urlStr
     */
    public static String retrieve(String urlStr, int timeOut) {
        // responseText stays null unless a 200 response is read, so a non-200 status falls through
        // to return null, while an empty 200 body returns "".
        String responseText = null;
        InputStream instream = null;
        BufferedReader br = null;
        HttpURLConnection httpURLConnection = null;
        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i(TAG, "Request Url = " + urlStr);
            }
            URL mUrl = new URL(urlStr);
            httpURLConnection = SSLClient.getUrlConnection(urlStr, mUrl);
            // timeOut is in milliseconds and bounds the connect and each read separately; for
            // HttpURLConnection, 0 means wait without limit, and a negative value throws, which
            // the catch turns into null.
            httpURLConnection.setReadTimeout(timeOut);
            httpURLConnection.setConnectTimeout(timeOut);
            httpURLConnection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            httpURLConnection.setRequestProperty("accept", "*/*");
            // Because gzip is requested here, the body may come back compressed, which is why the
            // Content-Encoding check below exists.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();

            // Blocks until the status line arrives; a timeout or network failure throws and ends
            // in the catch.
            int responseCode = httpURLConnection.getResponseCode();

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String encoding = httpURLConnection.getContentEncoding();
                // Uses contains rather than equals, so a value such as "x-gzip" also triggers
                // decompression; a missing header gives null and skips it.
                if (encoding != null && encoding.contains("gzip")) {
                    instream = new GZIPInputStream(httpURLConnection.getInputStream());
                } else {
                    instream = httpURLConnection.getInputStream();
                }
                // Returning here still runs the finally block, so the connection is disconnected.
                if (instream == null) {
                    Log.e(TAG, "Request " + urlStr + "Failed, NULL Entity Stream");
                    return null;
                }

                // No charset is given, so bytes are decoded with the platform default charset.
                br = new BufferedReader(new InputStreamReader(instream));

                responseText = "";
                String tmp = "";

                // 循环读取返回的内容
                while ((tmp = br.readLine()) != null) {
                    // readLine strips each terminator (\n, \r or \r\n), so every line is
                    // re-terminated with \r\n whatever the server sent.
                    responseText += (tmp + "\r\n");
                }

                // 删除最后一个"\r\n"
                if (!responseText.equals("")) {
                    // Cuts only the final separator: lines "a" and "b" build "a\r\nb\r\n", which
                    // becomes "a\r\nb"; a body of one empty line builds "\r\n", which becomes "".
                    // Whether the body ended with a newline is therefore lost.
                    responseText = responseText.substring(0,
                            responseText.lastIndexOf("\r\n"));
                }

                if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                        || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                }

            } else {
                // 请求错误
                Log.e(TAG, "Request error，Response code: " + responseCode);
            }

        } catch (Exception e) {
            // Catches any Exception, including a malformed URL, timeouts and corrupt gzip data, so
            // callers get the same null for a failed request as for a non-200 status.
            ELog.e(TAG, "Request " + urlStr + "Failed, Reason = " + e.getLocalizedMessage());
            return null;
        } finally {
            // Runs on every exit, including the early returns. The connection is disconnected
            // before its streams are closed, and a close failure is only printed, not rethrown.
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

        return responseText;
    }

    /**
     * 发送一个getRequest请求，带cookie
     *
     * @param urlStr
     */
    public static String retrieve(String urlStr, int timeOut, String cookie) {
        // Same flow as the two-argument overload, except that it sends the cookie, logs the
        // response code at GENERAL or DETAIL level, and reports failures through Log instead of
        // ELog.
        String responseText = null;
        InputStream instream = null;
        BufferedReader br = null;
        HttpURLConnection httpURLConnection = null;
        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i(TAG, "Request Url = " + urlStr);
            }
            URL mUrl = new URL(urlStr);
            httpURLConnection = SSLClient.getUrlConnection(urlStr, mUrl);
            httpURLConnection.setReadTimeout(timeOut);
            httpURLConnection.setConnectTimeout(timeOut);
            httpURLConnection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            httpURLConnection.setRequestProperty("accept", "*/*");
            // The value goes out verbatim in one Cookie header, so several cookies must already be
            // joined in the standard "name=value; name2=value2" form.
            httpURLConnection.setRequestProperty("Cookie", cookie);
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i(TAG, "Response Code = " + responseCode + "");
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String encoding = httpURLConnection.getContentEncoding();
                if (encoding != null && encoding.contains("gzip")) {
                    instream = new GZIPInputStream(httpURLConnection.getInputStream());
                } else {
                    instream = httpURLConnection.getInputStream();
                }
                if (instream == null) {
                    Log.e(TAG, "Request " + urlStr + "Failed, NULL Entity Stream");
                    return null;
                }

                br = new BufferedReader(new InputStreamReader(instream));

                responseText = "";
                String tmp = "";

                // 循环读取返回的内容
                while ((tmp = br.readLine()) != null) {
                    responseText += (tmp + "\r\n");
                }

                // 删除最后一个"\r\n"
                if (!responseText.equals("")) {
                    responseText = responseText.substring(0,
                            responseText.lastIndexOf("\r\n"));
                }

                if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                        || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                }

            } else {
                // 请求错误
                Log.e(TAG, "Request error，Response code: " + responseCode);
            }

        } catch (Exception e) {
            Log.e(TAG, "Request " + urlStr + "Failed, Reason = " + e.getLocalizedMessage());
            return null;
        } finally {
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

        return responseText;
    }
}
