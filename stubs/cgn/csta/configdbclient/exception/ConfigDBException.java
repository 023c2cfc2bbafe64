/*
 * Stand-in for the configuration database service's client library: the exception its client
 * throws when a component is missing or the store cannot be read or written.
 */
package cgn.csta.configdbclient.exception;

public class ConfigDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigDBException(String message) {
		super(message);
	}

	public ConfigDBException(Throwable cause) {
		super(cause);
	}
}
