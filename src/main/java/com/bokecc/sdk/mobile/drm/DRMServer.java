/*
 * start binds the listening socket and runs an accept loop on a daemon thread, handing each
 * connection to its own thread that runs serve. serve parses the request, then answers a health
 * check, passes a local path to serveFile, or relays an upstream HTTP(S) response. The shared
 * state is serverSocket and currentClient, the socket of the most recently accepted connection,
 * which reset, disconnectCurrentStream and stop close from other threads. getPort gives a real
 * port only after start, and stop closes both sockets, which ends the accept loop.
 */
package com.bokecc.sdk.mobile.drm;

import android.net.Uri;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.util.SSLClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Local stream proxy for protected videos: the player opens
 * {@code http://127.0.0.1:<port>/?url=<URL-encoded stream or file path>} and this server reads the
 * stream or file (honouring the player's Range) and streams it back; {@code /} answers a health
 * check. The content key belongs to the token in DESUtil; its cipher is not known here, so the
 * bytes pass through unchanged.
 */
public class DRMServer {

    private static final String TAG = "DRMServer";

    private ServerSocket serverSocket;
    /**
     * Volatile because serve writes it on a stream thread while disconnectCurrentStream reads it
     * on the caller's thread; an older stream still running when a newer one is accepted is no
     * longer reachable through it.
     */
    private volatile Socket currentClient;

    /** Binds a free port on 127.0.0.1 and starts accepting players. */
    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until stop closes the server socket: accept then throws, the failure is
                // logged, and the isClosed check ends the loop, while an accept failure on an open
                // socket just retries.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, TAG + "-stream").start();
                    } catch (IOException e) {
                        ELog.i(TAG, "stopped accepting: " + e.getMessage());
                    }
                }
            }
        }, TAG);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        // -1 until start has bound the socket.
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** A new token is in DESUtil: the stream being served is dropped. */
    public void reset() {
        disconnectCurrentStream();
    }

    public void disconnectCurrentStream() {
        // The volatile field is read once so the null check and close act on the same socket;
        // closing it makes that stream thread's pending read or write throw, and serve then cleans
        // up.
        Socket client = currentClient;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                ELog.e(TAG, "close stream: " + e.getMessage());
            }
        }
    }

    public void stop() {
        disconnectCurrentStream();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            ELog.e(TAG, "stop: " + e.getMessage());
        }
    }

    /** A local file, whole (200) or the Range asked for (206). */
    private void serveFile(File file, String range, OutputStream out) throws IOException {
        if (!file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        // Only a single "bytes=N-" or "bytes=N-M" range is parsed, and any other Range value keeps
        // the whole file. An open end, or an end past the file, is clamped to the last byte: for a
        // 1000-byte file, "bytes=100-" and "bytes=100-5000" both give bytes 100-999 with
        // Content-Length 900.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Long.parseLong(bounds[0]);
            to = bounds[1].isEmpty() ? to : Math.min(Long.parseLong(bounds[1]), to);
        }
        // Any Range header, parsed or not, yields 206 with a Content-Range; only a request without
        // Range gets 200.
        String head = (range == null ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + length + "\r\n")
                + "Content-Length: " + (to - from + 1) + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[16 * 1024];
            // Copies exactly to - from + 1 bytes in chunks of at most 16 KiB; the int cast is
            // bounded by the buffer length, and an early end of file stops the copy.
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    private void serve(Socket client) {
        // Set before reading, so reset or stop can cut this stream at any point.
        currentClient = client;
        HttpURLConnection upstream = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String range = null;
            // Headers are read up to the blank line that ends them; only Range is kept, matched
            // case-insensitively.
            for (String header; (header = reader.readLine()) != null && !header.isEmpty(); ) {
                if (header.toLowerCase().startsWith("range:")) {
                    range = header.substring("range:".length()).trim();
                }
            }
            OutputStream out = client.getOutputStream();
            // The request target is prefixed with a host so that Uri.parse sees an absolute URL;
            // the url query parameter comes back decoded.
            String url = requestLine == null ? null : Uri.parse("http://127.0.0.1" + requestLine.split(" ")[1]).getQueryParameter("url");
            if (url == null) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Anything not starting with http, which covers https too, is taken as a local file
            // path.
            if (!url.startsWith("http")) {
                serveFile(new File(url), range, out);
                return;
            }
            upstream = SSLClient.getUrlConnection(url, new URL(url));
            upstream.setConnectTimeout(10000);
            if (range != null) {
                upstream.setRequestProperty("Range", range);
            }
            int code = upstream.getResponseCode();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(upstream.getResponseMessage()).append("\r\n");
            // Only these four upstream headers are forwarded, and every response ends with
            // Connection: close, because each connection serves one request.
            for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                if (upstream.getHeaderField(name) != null) {
                    head.append(name).append(": ").append(upstream.getHeaderField(name)).append("\r\n");
                }
            }
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            // Error statuses are read from the error stream, which may be null, and in that case
            // only the head is sent.
            InputStream in = code < 400 ? upstream.getInputStream() : upstream.getErrorStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            ELog.e(TAG, "stream ended: " + e.getMessage());
        } finally {
            if (upstream != null) {
                upstream.disconnect();
            }
            try {
                client.close();
            } catch (IOException e) {
                ELog.e(TAG, "close client: " + e.getMessage());
            }
        }
    }
}
