package cgn.xci.gui.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

class MyHostnameVerifier implements HostnameVerifier {

	private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class);

	/**
	 * Always return true, indicating that the host name is an acceptable match with the server's authentication scheme.
	 * 
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Server with IP " + hostname + " is verified...");
		}

		return true;
	}

}
