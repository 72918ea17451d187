/*
 * Supplies TLS sockets to the Apache HTTP client through both its plain and layered socket factory
 * interfaces. All sockets come from one SSLContext. getSslContext builds it on first use with a
 * HostTrustManager for the hostname field, then reuses it. connectSocket creates or reuses a
 * socket, binds it locally if asked, connects with the connect timeout from the params, and then
 * sets the read timeout. The layered createSocket wraps an already connected socket for a given
 * host.
 */
package com.dordador.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory that creates TLS sockets from a lazily created SSLContext.
 */
public final class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

	private String hostname = null;
	/**
	 * Cached after the first getSslContext call, so every socket shares one context and one trust
	 * manager.
	 */
	private SSLContext sslContext = null;

	/**
	 * 创建使用指定主机信任管理器的 SSLContext
	 */
	private static SSLContext createSslContext(String host) throws IOException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered. A null SecureRandom leaves
			// the random source to the provider. Trust decisions go to HostTrustManager.
			ctx.init(null, new TrustManager[] { new HostTrustManager(host) },
					null);
			return ctx;
		} catch (Exception e) {
			// Any setup failure is rethrown as an IOException that carries only the message, not
			// the original exception as its cause.
			throw new IOException(e.getMessage());
		}

	}

	private SSLContext getSslContext() throws IOException {
		if (sslContext == null) {
			this.sslContext = createSslContext(this.hostname);
		}
		return sslContext;
	}

	/**
	 * 创建网络链接
	 */
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
		// Null gets a new, unconnected socket from the shared context.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		// The socket is bound only for a given local address or a positive port. A negative port
		// becomes 0, which lets the system choose.
		if ((localAddress != null) || (localPort > 0)) {
			// we need to bind explicitly
			if (localPort < 0)
				localPort = 0; // indicates "any"
			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		// A connect timeout of 0 waits without limit. The read timeout is set only after the
		// connection is made.
		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		return sslsock;
	}
	
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		// Always true, since every socket from this factory is an SSLSocket.
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Wraps an already connected socket in TLS for the host and port. autoClose decides
		// whether closing the TLS socket also closes the socket underneath.
		return getSslContext().getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

}
