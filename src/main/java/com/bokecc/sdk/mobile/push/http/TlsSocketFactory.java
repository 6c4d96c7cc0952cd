/*
 * SSLSocketFactory whose sockets come from a TLS context initialised with the given trust manager.
 * Every createSocket overload and both cipher-suite queries forward to that context's factory.
 * Each new socket passes through tls12 before it is returned, so TLS 1.2 is switched on wherever
 * the socket supports it.
 */
package com.bokecc.sdk.mobile.push.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets checked by the given trust manager, with TLS 1.2 enabled where the platform has it.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave those to the installed providers'
        // defaults; only the trust side is set here.
        context.init(null, new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Adds TLSv1.2 to the enabled protocols only when the socket lists it as supported, keeping
     * those already enabled; the LinkedHashSet keeps their order and avoids a duplicate if it was
     * already on.
     */
    private Socket tls12(Socket socket) {
        // Sockets that are not SSLSocket are returned untouched.
        if (socket instanceof SSLSocket) {
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol)) {
                    java.util.Set<String> enabled = new java.util.LinkedHashSet<>(java.util.Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
                    enabled.add(protocol);
                    ((SSLSocket) socket).setEnabledProtocols(enabled.toArray(new String[0]));
                }
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return tls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
