/*
 * Wraps the platform's default X509 trust manager, so client and server chains are judged only
 * against the system trust store. If that manager cannot be obtained, every check is refused with
 * a CertificateException and no issuers are offered.
 */
package com.dordador.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts. The host it is made for adds no trust of its own: a self-signed
 * certificate that only names the host could come from anyone.
 */
public final class HostTrustManager implements X509TrustManager {
	private final String host;
	private X509TrustManager system;

	public HostTrustManager(String host) {
		this.host = host;
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trusted certificates.
			factory.init((KeyStore) null);
			// If the factory returns more than one X509TrustManager, the last one in the array is
			// kept.
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					system = (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			// A failure here leaves system null, which both check methods turn into a refusal
			// rather than an acceptance.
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
		if (system == null) {
			throw new CertificateException("no trust manager");
		}
		system.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return system == null ? new X509Certificate[0] : system.getAcceptedIssuers();
	}
}
