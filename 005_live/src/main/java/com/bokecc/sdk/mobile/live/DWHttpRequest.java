/*
 * Sends one GET or form-encoded POST through a shared HttpClient and turns the body of a 200
 * response into a UTF-8 string. retrieve returns that string bare, or null on any failure;
 * detailedRetrieve wraps the outcome in a JSON object with success, result and reason keys. Both
 * methods build the client field on first use, and stopRequest clears that field, so the next
 * request builds a fresh client. All three methods are synchronized on the instance, so requests
 * through one object run one after another. Failures, and status codes when the log level allows,
 * are passed to LogHelper.writeLog.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.LogHelper;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.SSLClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class DWHttpRequest {
	private static final String TAG = "DWHttpRequest";
	/**
	 * Created lazily by whichever retrieval method runs first and set back to null by stopRequest.
	 */
	private HttpClient client;

	/**
	 * Returns the decoded body of a 200 response, and null for any other status, a missing entity
	 * or stream, or any exception, including one thrown while building the POST entity; params is
	 * read only for POST, and a GET sends the url as given.
	 */
	public synchronized String retrieve(String url, int timeOut, List<NameValuePair> params, HttpUtil.HttpMethod httpMethod) {
		InputStream instream = null;
		BufferedReader br = null;
		try {
			if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
				Log.i("http request url", url);
			}
			// Parameters are set only when the client is built: HTTP/1.1, the SDK user agent, no
			// Expect: 100-continue handshake, and a UTF-8 content charset.
			if (client == null) {
				client = SSLClient.getHttpClient();
				client.getParams().setParameter(
						CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						HttpUtil.getUserAgent());
				client.getParams().setParameter(
						CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				client.getParams().setParameter(
						CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
			}
			
			// Timeouts are set again on every call because the client is shared, so the last
			// caller's timeOut, in milliseconds, stays on the client's params.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
			HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
			HttpResponse response = null;
			// Any method other than POST, including null, is sent as a GET.
			if (HttpUtil.HttpMethod.POST.equals(httpMethod)) {
				HttpPost postRequest = new HttpPost(url);
				postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = client.execute(postRequest);
			} else {
				HttpGet getRequest = new HttpGet(url);
				response = client.execute(getRequest);
			}
			
			int responseCode = response.getStatusLine().getStatusCode();
			if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
					|| HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
				LogHelper.getInstance().writeLog("请求地址：" + url + "，响应码：" + responseCode);
				Log.i("http response code", responseCode + "");
			}
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					instream = entity.getContent();
					if (instream != null) {
						// 按ISO-8859-1逐行读取原始字节，最后再按UTF-8解码
						br = new BufferedReader(new InputStreamReader(
								instream, HTTP.ISO_8859_1));
						// readLine drops line terminators, and each line is re-joined with \r\n.
						// For a body of "a\nb", the lines "a" and "b" build "a\r\nb\r\n", which
						// the trim below cuts to "a\r\nb".
						String responseContent = "";
						String tmp = "";
						while ((tmp = br.readLine()) != null) {
							responseContent += tmp + "\r\n";
						}
						// Only the \r\n added after the last line is cut; an empty body stays ""
						// and decodes to "".
						if (!responseContent.equals("")) {
							responseContent = responseContent.substring(0,
									responseContent
											.lastIndexOf("\r\n"));
						}
						// ISO-8859-1 maps each byte to exactly one char and back, so getBytes
						// restores the raw bytes and the UTF-8 decode sees every multi-byte
						// character whole.
						String result = new String(
								responseContent.getBytes(HTTP.ISO_8859_1),
								HTTP.UTF_8);
						if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
							Log.i("http response", result);
						}
						return result;
					} else {
						LogHelper.getInstance().writeLog("请求地址：" + url + "，NULL entity instream.");
						Log.i("NULL entity instream. ", url);
						return null;
					}
				} else {
					LogHelper.getInstance().writeLog("请求地址：" + url + "，NULL entity.");
					Log.i("NULL entity. ", url);
					return null;
				}
			} else {
				LogHelper.getInstance().writeLog("请求地址：" + url + "，响应码：" + responseCode + ",return null");
				Log.i("Error reponse code: ", responseCode + "");
				return null;
			}
		} catch (Exception e) {
			LogHelper.getInstance().writeLog("请求地址：" + url + "，Throw Exception " + e.getLocalizedMessage());
			Log.e(TAG, e + "");
			return null;
		} finally {
			// The stream is closed before the reader, and an IOException from the first close
			// skips the second.
			try {
				if (instream != null) {
					instream.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

    /**
     * Follows the same request path as retrieve but reports the outcome as JSON: success true with
     * the decoded body in result, or success false with an empty result and a reason for a missing
     * entity or stream, a non-200 status, or an exception. It returns null only when filling the
     * object throws JSONException inside the catch block.
     */
    public synchronized JSONObject detailedRetrieve(String url, int timeOut, List<NameValuePair> params, HttpUtil.HttpMethod httpMethod) {
        JSONObject detailedResult = new JSONObject();
        InputStream instream = null;
        BufferedReader br = null;
        try {
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("http request url", url);
            }
            if (client == null) {
                client = SSLClient.getHttpClient();
                client.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                        HttpUtil.getUserAgent());
                client.getParams().setParameter(
                        CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                client.getParams().setParameter(
                        CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
            }

            HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
            HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
            HttpResponse response = null;
            if (HttpUtil.HttpMethod.POST.equals(httpMethod)) {
                HttpPost postRequest = new HttpPost(url);
                postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                response = client.execute(postRequest);
            } else {
                HttpGet getRequest = new HttpGet(url);
                response = client.execute(getRequest);
            }

            int responseCode = response.getStatusLine().getStatusCode();
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL
                    || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                LogHelper.getInstance().writeLog("请求地址：" + url + "，响应码：" + responseCode);
                Log.i("http response code", responseCode + "");
            }

            if (responseCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    instream = entity.getContent();
                    if (instream != null) {
                        // 按ISO-8859-1逐行读取原始字节，最后再按UTF-8解码
                        br = new BufferedReader(new InputStreamReader(instream, HTTP.ISO_8859_1));
                        String responseContent = "";
                        String tmp = "";
                        while ((tmp = br.readLine()) != null) {
                            responseContent += tmp + "\r\n";
                        }
                        if (!responseContent.equals("")) {
                            responseContent = responseContent.substring(0, responseContent.lastIndexOf("\r\n"));
                        }
                        String result = new String(responseContent.getBytes(HTTP.ISO_8859_1), HTTP.UTF_8);
                        if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                            Log.i("http response", result);
                        }
                        detailedResult.put("success", true);
                        detailedResult.put("result", result);
                        return detailedResult;
                    } else {
                        LogHelper.getInstance().writeLog("请求地址：" + url + "，NULL entity instream.");
                        Log.i("NULL entity instream. ", url);
                        detailedResult.put("success", false);
                        detailedResult.put("result", "");
                        detailedResult.put("reason", "服务端返回NULL entity instream.");
                        return detailedResult;
                    }
                } else {
                    LogHelper.getInstance().writeLog("请求地址：" + url + "，NULL entity.");
                    Log.i("NULL entity. ", url);
                    detailedResult.put("success", false);
                    detailedResult.put("result", "");
                    detailedResult.put("reason", "服务端返回NULL entity");
                    return detailedResult;
                }
            } else {
                // Unlike the other failures, this one records the status code itself in reason, so
                // callers can tell an HTTP error from a transport failure.
                detailedResult.put("success", false);
                detailedResult.put("result", "");
                detailedResult.put("reason", "服务端响应码 = " + responseCode);
                LogHelper.getInstance().writeLog("请求地址：" + url + "，响应码：" + responseCode + ",return null");
                Log.i("Error reponse code: ", responseCode + "");
                return detailedResult;
            }
        } catch (Exception e) {
            LogHelper.getInstance().writeLog("请求地址：" + url + "，Throw Exception " + e.getLocalizedMessage());
            try {
                detailedResult.put("success", false);
                detailedResult.put("result", "");
                detailedResult.put("reason", "Throw Exception " + e.getLocalizedMessage());
                return detailedResult;
            } catch (JSONException jsonException) {
                return null;
            }
        } finally {
            try {
                if (instream != null) {
                    instream.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Detaches the current client so the next request builds a new one, and shuts down the old
     * connection manager on a new thread so the caller does not block. Because this method is
     * synchronized like the request methods, it waits until a request already running on this
     * object returns.
     */
    public synchronized void stopRequest() {
        final HttpClient oldClient = client;
        client = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (oldClient != null) {
                    oldClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
