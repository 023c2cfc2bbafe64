/*
 * Tests SsoXCIServlet's two sign-on paths. A GET with a code signs on when the code matches an MD5
 * over a password and the secure string stored in tbl_configuration; that row is then deleted, so
 * a code works only once. A POST performs a handshake over HTTPS with a CBAdmin endpoint at the
 * request's server port, played here by a Jetty server with the project keystore and the
 * SsoCBAdminServlet stub. Without that endpoint the servlet sends the user to the normal login
 * page.
 */
package cgn.xci.gui.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cgn.xci.gui.TestSupport;
import cgn.xci.gui.util.HttpSecureConnectionSocketFactory;
import cgn.xci.stubs.SsoCBAdminServlet;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Before;
import org.junit.Test;

/** Single sign-on by code, and the handshake with CBAdmin. */
public class SsoXCIServletTest {

	@Before
	public void setUp() {
		TestSupport.freshInstallation();
	}

	/**
	 * Hashes the password followed by the secure string, encoded with the platform default
	 * charset. Each byte is masked to its unsigned value and written with Integer.toHexString, so
	 * a byte of -1 gives "ff" while a byte of 5 gives the single digit "5".
	 */
	private String code(String password, String secureString) throws Exception {
		StringBuffer hexString = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest((password + secureString).getBytes())) {
			hexString.append(Integer.toHexString(0xFF & b));
		}
		return hexString.toString();
	}

	@Test
	public void rightCodeSignsOnOnceAndWrongCodeIsRefused() throws Exception {
		// Stores the secure string that the code is derived from, marked hidden.
		TestSupport.execute("insert into tbl_configuration (name, value, hidden) values ('securestring', 'x7Fq', 1)");
		HttpSession session = TestSupport.session(false);
		HttpServletResponse response = TestSupport.response();
		new SsoXCIServlet().doGet(TestSupport.request(session, "code", code("admin", "x7Fq")), response);
		assertEquals("authenticate.jsp", TestSupport.redirect(response));
		assertEquals("ok", session.getAttribute("sso"));
		// After a successful sign-on the secure string row is gone.
		assertEquals("", TestSupport.query("select * from tbl_configuration where name='securestring'"));

		// the secure string is used up: the same code no longer signs on
		session = TestSupport.session(false);
		response = TestSupport.response();
		new SsoXCIServlet().doGet(TestSupport.request(session, "code", code("admin", "x7Fq")), response);
		assertNull(session.getAttribute("sso"));
		assertEquals("index.jsp?errorMsg=Log in please!", TestSupport.redirect(response));

		// Reinserted so the wrong-password case fails on the code itself, not on a missing secure
		// string.
		TestSupport.execute("insert into tbl_configuration (name, value, hidden) values ('securestring', 'x7Fq', 1)");
		session = TestSupport.session(false);
		new SsoXCIServlet().doGet(TestSupport.request(session, "code", code("wrong", "x7Fq")), TestSupport.response());
		assertNull(session.getAttribute("sso"));
	}

	@Test
	public void handshakeWithCBAdminSignsOn() throws Exception {
		// The connector has no port set, so Jetty binds a free one; getLocalPort is read only
		// after start.
		Server server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath("src/main/jetty/keystore.p12");
		ssl.setKeyStorePassword("changeit");
		ServerConnector connector = new ServerConnector(server, ssl);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SsoCBAdminServlet.class, "/CBAdmin/SsoCBAdminServlet");
		server.setHandler(context);
		server.start();
		try {
			HttpSession session = TestSupport.session(true);
			HttpServletRequest request = TestSupport.request(session);
			// The servlet reaches CBAdmin at the request's server port, so the mock returns the
			// connector's actual port.
			org.mockito.Mockito.when(request.getServerPort()).thenReturn(connector.getLocalPort());
			HttpServletResponse response = TestSupport.response();
			new SsoXCIServlet().doPost(request, response);
			assertEquals("authenticate.jsp", TestSupport.redirect(response));
			assertEquals("ok", session.getAttribute("sso"));
			// the certificate names 127.0.0.1 and localhost: another address of this machine is refused
			try {
				HttpClients.custom().setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build()
						.execute(new HttpHost("127.0.0.2", connector.getLocalPort(), "https"), new HttpPost("/CBAdmin/SsoCBAdminServlet"));
				fail("host name not checked");
			} catch (SSLPeerUnverifiedException e) {
				// refused
			}
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails; the check
			// below needs the server gone.
			server.stop();
		}
		// without CBAdmin the user has to log in by name and password
		HttpSession session = TestSupport.session(true);
		HttpServletResponse response = TestSupport.response();
		new SsoXCIServlet().doPost(TestSupport.request(session), response);
		assertEquals("index.jsp", TestSupport.redirect(response));
		assertNull(session.getAttribute("sso"));
	}
}
