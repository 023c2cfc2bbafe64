/*
 * Supplies TLS sockets to the Apache HttpClient connection layer by passing every socket call to a
 * single SSLConnectionSocketFactory. The constructors choose the protocol, TLSv1.2 by default, and
 * build an SSLContext. They hand that context, the optional cipher suites and MyHostnameVerifier
 * to the delegate. The context is first given trust material that accepts self-signed chains, then
 * initialised again with an HTTPX509TrustManager. Any two instances compare equal and share a hash
 * code, whatever their settings.
 */
package cgn.xci.gui.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class HttpSecureConnectionSocketFactory implements LayeredConnectionSocketFactory {
	
	private static final Logger LOG = Logger	.getLogger(HttpSecureConnectionSocketFactory.class);
	
	//To Change the default set of protocols you can use the following property:
	//jdk.tls.client.protocols system property (e.g. -Djdk.tls.client.protocols="SSLv3,TLSv1")
	private static final String[] ENABLED_PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2" };  
	
    private SSLContext sslContext = null;   

	private SSLConnectionSocketFactory sslConnectionFactory = null; 
 	
	/**
	 * This default is replaced only when a constructor receives a non-null protocol.
	 */
	private String sslProtocol = "TLSv1.2";
    /**
     * Constructor for HttpSecureConnectionSocketFactory. 
     */
    public HttpSecureConnectionSocketFactory() {
        // Passes a null protocol and null cipher suites, which gives TLSv1.2 and the default
        // suites.
        this(null);
    }
    
    public HttpSecureConnectionSocketFactory(final String protocol) {
        this(protocol, null);
    }
    
    public HttpSecureConnectionSocketFactory( final String protocol  ,final String[] cipherSuites) {
        super();
        if(protocol!=null){
    		sslProtocol = protocol;
        }
   		if (LOG.isDebugEnabled()) {
			LOG.debug("SSL connection based on " + sslProtocol + " protocol created");
		}
		// This call must come after sslProtocol is set, because createSSLContext reads that field.
		sslContext = getSSLContext();

		// A null list of supported protocols leaves the socket's enabled protocols at the context
		// defaults.
		sslConnectionFactory = new SSLConnectionSocketFactory(
																sslContext, 
																null,
																cipherSuites,
																new MyHostnameVerifier()
															);

    }

	private SSLContext getSSLContext() {
		// During construction sslContext is still null at this point, so a new context is created.
		if (sslContext == null)
			sslContext = createSSLContext();
		else
	    	LOG.warn("SSLContext already created...");
			
		return sslContext;
	}
	
	private SSLContext createSSLContext() {
		try {
			
			// useProtocol chooses the name passed to SSLContext.getInstance, so an unknown
			// protocol name raises NoSuchAlgorithmException.
			sslContext = SSLContexts
					.custom()
					.loadTrustMaterial(null, new TrustSelfSignedStrategy())
					.useProtocol(sslProtocol)
					.build();
			
		    // init replaces the trust managers set by the builder. Null key managers mean no
		    // client certificate is offered, and a null random source means the default one is
		    // used.
		    sslContext.init(null,new TrustManager[] {new HTTPX509TrustManager(null)}, null);

			return sslContext;
			
		} catch (KeyStoreException e) {
			// Each checked failure is logged and rethrown as AuthSSLInitializationError, so a
			// constructor fails instead of returning without a context.
			LOG.error(e.getMessage(),e);
			throw new AuthSSLInitializationError("Keystore exception: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LOG.error(e.getMessage(),e);
			throw new AuthSSLInitializationError("Unsupported algorithm exception: " + e.getMessage());
		} catch (GeneralSecurityException e) {
	    	LOG.error(e.getMessage(),e);
			throw new AuthSSLInitializationError("Key management exception: " + e.getMessage());
		} 
	}
	
	@Override
	public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException, UnknownHostException {
		// Wraps an already connected socket in TLS through the delegate.
		return sslConnectionFactory.createLayeredSocket(socket, host, port, context);
	}


	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		return sslConnectionFactory.createSocket(context);
	}


	@Override
	public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("connectSocket() timeout=" + timeout);
		}
		
		// The delegate connects, performs the handshake and checks the host name with
		// MyHostnameVerifier.
		return sslConnectionFactory.connectSocket(timeout, socket, host, remoteAddress, localAddress, context);
	}
	
    /**
     * All instances of HttpSecureConnectionSocketFactory are the same 
     */
    @Override
    public boolean equals(Object obj) {
        // Any object of exactly this class is equal, and subclasses are excluded. This matches
        // hashCode below.
        return ((obj != null) && obj.getClass().equals(HttpSecureConnectionSocketFactory.class));
    }

    /**
     * All instances of HttpSecureConnectionSocketFactory have the same hash code.
     */
    @Override
    public int hashCode() {
        return HttpSecureConnectionSocketFactory.class.hashCode();
    }
}
