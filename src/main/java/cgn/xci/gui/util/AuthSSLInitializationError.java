package cgn.xci.gui.util;

/**
 * Thrown when the SSL context of a secure connection cannot be set up.
 */
public class AuthSSLInitializationError extends Error {

	private static final long serialVersionUID = 1L;

	/**
	 * An Error rather than an Exception, so callers need not declare or catch it.
	 */
	public AuthSSLInitializationError(String message) {
		super(message);
	}
}
