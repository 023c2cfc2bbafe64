/*
 * Declares a public class with no fields and no methods.
 */
package cgn.xci.gui.util;

public class HTTPSecureProtocolSocketFactory {
	
}
