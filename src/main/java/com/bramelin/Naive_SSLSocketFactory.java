/*
 * Supplies TLS sockets for the Apache HTTP client's https scheme from its own SSLContext, which
 * the constructor initialises before any socket is made. The no-argument createSocket hands out an
 * unconnected socket. The layering overload wraps an already connected socket and checks the host
 * name with the base class's verifier before returning it.
 */
package com.bramelin;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class Naive_SSLSocketFactory extends SSLSocketFactory {
    protected SSLContext Cur_SSL_Context = SSLContext.getInstance("TLS");

    HttpClient client = null;


    public Naive_SSLSocketFactory() throws
            NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(null, null, null, null, null, null);
        // Null arguments make the context use the installed default key managers, trust managers
        // and random source.
        Cur_SSL_Context.init(null, null, null);
    }

    @Override
    public Socket createSocket() throws IOException  {
        return Cur_SSL_Context.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The base class checks the host name on the socket it layers; this one is checked the same way.
        SSLSocket sslSocket = (SSLSocket) Cur_SSL_Context.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
