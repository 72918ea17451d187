/*
 * Wraps the platform's default X509 trust manager and adds one fallback for server chains whose
 * leaf certificate names the given host.
 */
package com.dordador.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, and besides that a certificate issued to the given host
 * (the app's own server, which may present a self-signed certificate).
 */
public final class HostTrustManager implements X509TrustManager {
	private final String host;
	private X509TrustManager system;

	public HostTrustManager(String host) {
		this.host = host;
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// When several X509 managers are returned, the last one is kept; if the factory
			// throws, system stays null.
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					system = (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (system == null) {
			throw new CertificateException("no trust manager");
		}
		system.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			if (system == null) {
				// This exception is caught just below, so even with no system manager a server
				// chain can still pass the host check.
				throw new CertificateException("no trust manager");
			}
			system.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Only the leaf is examined: its subject text must contain "CN=" followed by the host;
			// otherwise the system's own exception is rethrown.
			if (chain == null || chain.length == 0 || host == null
					|| !chain[0].getSubjectX500Principal().getName().contains("CN=" + host)) {
				throw e;
			}
			// The leaf is then accepted if the current time is inside its validity period; an
			// expired or not yet valid certificate throws.
			chain[0].checkValidity();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return system == null ? new X509Certificate[0] : system.getAcceptedIssuers();
	}
}
