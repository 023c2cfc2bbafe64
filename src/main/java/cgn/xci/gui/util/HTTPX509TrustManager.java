package cgn.xci.gui.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a self-signed server certificate (a chain of one certificate), as the servers on this
 * machine use, and leaves every other chain to the default trust manager of the given key store.
 */
public class HTTPX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager;

	/**
	 * @param keystore the key store with the trusted certificates, null for the JDK's default
	 */
	public HTTPX509TrustManager(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException {
		// Takes the first X509 manager that the platform's default factory makes for the key
		// store. A null key store makes the factory use the JDK's default trust store.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				defaultTrustManager = (X509TrustManager) trustManager;
				break;
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client chains always go to the default manager.
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain.length == 1) {
			return;
		}
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The issuers come only from the default manager's key store.
		return defaultTrustManager.getAcceptedIssuers();
	}
}
