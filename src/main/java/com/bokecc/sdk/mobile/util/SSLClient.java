/*
 * Casts URL.openConnection's result to HttpURLConnection, so a URL whose scheme gives another
 * connection type fails with ClassCastException.
 */
package com.bokecc.sdk.mobile.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections with the platform's default trust and hostname checks.
 */
public class SSLClient {

    public static HttpURLConnection getUrlConnection(String urlStr, URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
