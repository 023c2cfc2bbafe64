package cgn.xci.gui.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.log4j.Logger;

class MyHostnameVerifier implements HostnameVerifier {

	private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class);

	/**
	 * Returns true only when the server's certificate names the requested host (DNS name or IP address).
	 * 
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (LOG.isDebugEnabled()) {
			// This is logged before the check runs, so it also appears for hosts that then fail
			// verification.
			LOG.debug("Server with IP " + hostname + " is verified...");
		}

		// A new DefaultHostnameVerifier is built on each call, without a public suffix matcher.
		return new DefaultHostnameVerifier().verify(hostname, session);
	}

}
