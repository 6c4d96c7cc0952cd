/*
 * Performs blocking HTTP(S) GET and form-encoded POST requests and returns the response body as
 * text. Before opening a connection, each request installs a TLS socket factory built from the
 * platform's default trust managers as the process-wide default for HttpsURLConnection. The GET
 * variants ask for gzip, unzip only when the server says it used gzip, and read the body line by
 * line, joining lines with "\r\n" and dropping the final separator. A non-200 code, a missing
 * stream or an exception is logged and turned into a null result rather than thrown, so callers
 * must check for null. retrieveHeader pairs the body with the server's Date header in a Response,
 * and the instance retrieve sends POST bodies and hands every other method to the static GET.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 请求类
 */
public final class DWHttpRequest {

    // 对于https的访问方式除了通过HttpClient设置证书外，还可以通过HttpsURLConnection设置SSLSocketFactory,并在连接地址时添加隐藏主机验证
    static final HostnameVerifier allHostsVerifier = new HostnameVerifier() {
        // Looks up the HttpsURLConnection default hostname verifier on every call rather than
        // caching it, so a later change to that default also changes what this verifier accepts.
        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
        }
    };

    /** 通过https返回请求结果 */
    public static String retrieve(final String url, final int timeout) {
        // These are declared outside the try so the finally block can release whatever was opened,
        // whichever step fails; htmlData stays null unless a 200 body is read.
        InputStream is = null;
        BufferedReader br = null;
        String htmlData = null;
        HttpURLConnection httpConnection = null;
        try {
            // 创建https请求
            URL urlObject = null;
            // The request URL is logged only at the DETAIL log level.
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Request Url = " + url);
            }
            // A malformed url throws here and lands in the catch, which logs it and returns null.
            urlObject = new URL(url);
            // 请求https使用系统默认证书校验
            trustAllHosts();
            // https使用系统默认主机校验
            httpConnection = (HttpURLConnection) urlObject.openConnection();
            if (urlObject.getProtocol().toLowerCase().equals("https")) {
                ((HttpsURLConnection) httpConnection)
                        .setHostnameVerifier(allHostsVerifier);
            } else {
                httpConnection = (HttpURLConnection) urlObject.openConnection();
            }
            // 设置各种参数
            httpConnection.setReadTimeout(timeout);
            // Together with the read timeout set just above, the same value in milliseconds bounds
            // both connecting and each read; for HttpURLConnection, 0 means no limit.
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setRequestProperty("user-agent",
                    HttpUtil.getUserAgent());
            httpConnection.setRequestProperty("accept", "*/*");
            // Asking for gzip here pairs with the Content-Encoding check after the response, which
            // unzips only when the server reports that it used gzip.
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestMethod("GET");

            httpConnection.connect();

            // Any code other than 200, including other 2xx codes such as 204, is logged and yields
            // null.
            int responseCode = httpConnection.getResponseCode();
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
            }
            if (responseCode == 200) {
                String contentEncoding = httpConnection.getContentEncoding();
                // contains() rather than equals(), so any encoding value that includes "gzip" is
                // unzipped.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    is = new GZIPInputStream(httpConnection.getInputStream());
                } else {
                    is = httpConnection.getInputStream();
                }

                if (is != null) {
                    // InputStreamReader without a charset decodes with the platform default, UTF-8
                    // on Android, while the POST path names UTF-8 explicitly.
                    br = new BufferedReader(new InputStreamReader(is));
                    htmlData = "";
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips the line terminators, so bodies split by "\n" and by
                        // "\r\n" come out the same, each line followed by "\r\n".
                        htmlData += line + "\r\n";
                    }
                    // Trace: the body "a\nb" builds "a\r\nb\r\n" and is cut at the last "\r\n" to
                    // "a\r\nb"; an empty 200 body stays "" rather than null, so callers can tell
                    // it apart from a failure.
                    if (!htmlData.equals("")) {
                        htmlData = htmlData.substring(0,
                                htmlData.lastIndexOf("\r\n"));
                    }
                    if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                            || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                    }
                } else {
                    Log.e("CCLive", "Request " + url + "Failed, NULL Entity Stream");
                }
            } else {
                Log.e("CCLive", "Request error\uff0cResponse code: " + responseCode);
            }
        } catch (Exception ex) {
            // This overload logs failures through ELog, while the cookie and header variants use
            // Log directly.
            ELog.e("CCLive", "Request " + url + "Failed, Reason = "
                    + ex.getLocalizedMessage());
        } finally {
            // Close failures are printed and swallowed, so cleanup never turns into an exception
            // for the caller.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null means a failure of any kind; "" means a 200 answer with an empty body.
        return htmlData;
    }

    /**
     * 返回请求结果: GET as the static retrieve does; POST sends the params ("name=value" each) as a
     * form body. Null when the answer is not 200.
     */
    public String retrieve(String url, int timeout, List<?> params, HttpUtil.HttpMethod httpMethod) {
        // Any method other than POST, a null httpMethod included, takes the static GET path, and
        // params are then ignored.
        if (!HttpUtil.HttpMethod.POST.equals(httpMethod)) {
            return retrieve(url, timeout);
        }
        // Elements are joined with "&" using each one's toString and are not URL-encoded here, so
        // they must arrive as encoded "name=value" pairs: ["a=1", "b=2"] gives "a=1&b=2". Null or
        // empty params send an empty body.
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Object param : params) {
                body.append(body.length() > 0 ? "&" : "").append(param);
            }
        }
        HttpURLConnection httpConnection = null;
        try {
            // As on the GET path, the default-trust TLS factory is installed first, but no
            // hostname verifier is set here, so the connection's own default applies.
            trustAllHosts();
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setReadTimeout(timeout);
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpConnection.setRequestMethod("POST");
            // setDoOutput must be called before getOutputStream, which would otherwise throw;
            // writing to the stream sends the request as POST.
            httpConnection.setDoOutput(true);
            OutputStream os = httpConnection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in Content-Type.
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Returning inside the try still runs finally, which disconnects; there is no gzip
            // handling because this path sends no Accept-Encoding header.
            if (httpConnection.getResponseCode() != 200) {
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) {
                // The separator goes before every line but the first, which gives the same
                // "\r\n"-joined text as the GET path with no trailing separator; an empty body
                // yields "".
                result.append(result.length() > 0 ? "\r\n" : "").append(line);
            }
            br.close();
            return result.toString();
        } catch (Exception ex) {
            // Any failure, including an IOException while writing the body, is logged and returns
            // null.
            ELog.e("CCLive", "Request " + url + "Failed, Reason = " + ex.getLocalizedMessage());
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * 设置请求
     *
     * use the platform default trust managers
     */
    private static void trustAllHosts() {
        // Install the platform's default trust managers, which validate certificate chains
        try {
            // Passing a null KeyStore to init makes the factory use the platform's default trusted
            // certificates. The SSLContext is then set as the default factory for every
            // HttpsURLConnection created afterwards in the process, not only those in this class.
            // A setup error is printed and swallowed, which leaves the previous default in place.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustAllCerts = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回请求结果
     */
    public static String retrieve(final String url, final int timeout,
                                  String cookie) {
        // Follows the same GET flow as the two-argument retrieve, with the given cookie added as a
        // request header.
        String htmlData = null;
        InputStream is = null;
        BufferedReader br = null;

        HttpURLConnection httpConnection = null;
        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Request Url = " + url);
            }
            URL urlObject = new URL(url);
            // 请求https使用系统默认证书校验
            trustAllHosts();
            // https使用系统默认主机校验
            httpConnection = (HttpURLConnection) urlObject.openConnection();
            if (urlObject.getProtocol().toLowerCase().equals("https")) {
                ((HttpsURLConnection) httpConnection)
                        .setHostnameVerifier(allHostsVerifier);
            } else {
                httpConnection = (HttpURLConnection) urlObject.openConnection();
            }

            httpConnection = (HttpURLConnection) urlObject.openConnection();
            httpConnection.setReadTimeout(timeout);
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setRequestProperty("user-agent",
                    HttpUtil.getUserAgent());
            httpConnection.setRequestProperty("accept", "*/*");
            // The cookie string is sent verbatim as the Cookie header, so it must already be in
            // "name=value; name2=value2" form.
            httpConnection.setRequestProperty("Cookie", cookie);
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestMethod("GET");

            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                // At GENERAL or DETAIL level the response code is logged before the body is read.
                Log.i("CCLive", "Response Code = " + responseCode + "");
            }
            if (responseCode == 200) {
                String contentEncoding = httpConnection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    is = new GZIPInputStream(httpConnection.getInputStream());
                } else {
                    is = httpConnection.getInputStream();
                }
                if (is != null) {
                    br = new BufferedReader(new InputStreamReader(is));
                    htmlData = "";
                    String line;
                    while ((line = br.readLine()) != null) {
                        htmlData += line + "\r\n";
                    }
                    if (!htmlData.equals("")) {
                        htmlData = htmlData.substring(0,
                                htmlData.lastIndexOf("\r\n"));
                    }
                    if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                            || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                    }
                } else {
                    Log.e("CCLive", "Request " + url
                            + "Failed, NULL Entity Stream");
                }
            } else {
                Log.e("CCLive", "Request error\uff0cResponse code: " + responseCode);
            }
        } catch (Exception ex) {
            // Failures here go to Log.e rather than ELog.
            Log.e("CCLive", "Request " + url + "Failed, Reason = "
                    + ex.getLocalizedMessage());
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return htmlData;
    }

    /**
     * 获取请求的response
     */
    public static Response retrieveHeader(final String url, final int timeout,
                                          String cookie) {
        // Stays null unless a 200 body is read, so callers get null on failure rather than a
        // Response with empty fields.
        Response response = null;

        InputStream is = null;
        BufferedReader br = null;
        HttpURLConnection httpConnection = null;
        try {
            // 创建https请求
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Request Url = " + url);
            }
            URL urlObject = new URL(url);
            // 请求https使用系统默认证书校验
            trustAllHosts();
            // https使用系统默认主机校验
            httpConnection = (HttpURLConnection) urlObject.openConnection();
            if (urlObject.getProtocol().toLowerCase().equals("https")) {
                ((HttpsURLConnection) httpConnection)
                        .setHostnameVerifier(allHostsVerifier);
            } else {
                httpConnection = (HttpURLConnection) urlObject.openConnection();
            }
            httpConnection.setReadTimeout(timeout);
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setRequestProperty("user-agent",
                    HttpUtil.getUserAgent());
            httpConnection.setRequestProperty("accept", "*/*");
            httpConnection.setRequestProperty("Cookie", cookie);
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestMethod("GET");

            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("CCLive", "Response Code = " + responseCode + "");
            }
            if (responseCode == 200) {
                String contentEncoding = httpConnection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    is = new GZIPInputStream(httpConnection.getInputStream());
                } else {
                    is = httpConnection.getInputStream();
                }
                if (is != null) {
                    br = new BufferedReader(new InputStreamReader(is));
                    String htmlData = "";
                    String line;
                    while ((line = br.readLine()) != null) {
                        htmlData += line + "\r\n";
                    }

                    if (!htmlData.equals("")) {
                        htmlData = htmlData.substring(0,
                                htmlData.lastIndexOf("\r\n"));
                    }
                    if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                            || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                    }

                    // The Date header is read after the body has been consumed; getHeaderField
                    // returns null when the server sent none, so date can be null even when result
                    // is not.
                    response = new Response(htmlData,
                            httpConnection.getHeaderField("Date"));
                } else {
                    Log.e("CCLive", "Request " + url + "Failed, NULL Entity Stream");
                }
            } else {
                Log.e("CCLive", "Request error\uff0cResponse code: " + responseCode);
            }
        } catch (Exception ex) {
            Log.e("CCLive", "Request " + url + "Failed, Reason = "
                    + ex.getLocalizedMessage());
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * 请求的返回结果
     */
    public static class Response {

        /**
         * Response body with its lines joined by "\r\n", as built by retrieveHeader.
         */
        public String result;
        /**
         * Raw text of the server's Date header, unparsed, or null when the header was absent.
         */
        public String date;

        public Response(String result, String date) {
            this.result = result;
            this.date = date;
        }
    }
}
