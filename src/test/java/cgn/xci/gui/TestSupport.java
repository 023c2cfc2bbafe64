package cgn.xci.gui;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.stubs.HttpReceiver;
import cgn.xci.stubs.Installation;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helpers of the tests: a fresh core.db and configuration store as a new installation has them,
 * the HttpReceiver stand-in, and mocked requests of a logged-in session.
 */
public class TestSupport {

	/**
	 * Static so the HttpReceiver is started once per JVM, although every test reinstalls.
	 */
	private static boolean receiverStarted = false;

	/** Deletes core.db, the configuration store and the lock, then installs afresh; starts the HttpReceiver once. */
	public static void freshInstallation() {
		File coreDb = new File(ConfigBean.getInstance().getCoreDbNameAndPath());
		// Results of delete are ignored, so files already missing from an earlier run do no harm.
		coreDb.delete();
		new File(coreDb.getParentFile(), "configdb.db").delete();
		// The lock is removed too. A lock left by one test would otherwise block configuration
		// updates in the next.
		new File(ConfigBean.getInstance().getCSTAWorkDir(), "config/serverLock.sem").delete();
		new Installation().contextInitialized(null);
		if (!receiverStarted) {
			new HttpReceiver().contextInitialized(null);
			receiverStarted = true;
		}
	}

	/** Runs a query on core.db and returns the first column of each row, joined by "|" and rows by ";". */
	public static String query(String sql) throws SQLException {
		StringBuilder result = new StringBuilder();
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			// Null columns are written as the text "null". Example: rows (a,1) and (b,2) give
			// "a|1;b|2".
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				if (result.length() > 0) {
					result.append(";");
				}
				for (int i = 1; i <= columns; i++) {
					result.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
			}
		}
		return result.toString();
	}

	/** Runs an update on core.db. */
	public static void execute(String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath())) {
			con.createStatement().executeUpdate(sql);
		}
	}

	/** A session that holds its attributes, logged in when asked. */
	public static HttpSession session(boolean loggedIn) {
		HttpSession session = mock(HttpSession.class);
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Attributes live in a real map, so what a servlet sets can be read back by the test and
		// by later requests of the same session.
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), org.mockito.ArgumentMatchers.any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		when(session.getAttributeNames()).thenAnswer(i -> Collections.enumeration(attributes.keySet()));
		if (loggedIn) {
			// Put straight into the map, as the same "loggedIn" marker that CheckLoggedStatus
			// tests for.
			attributes.put("loggedIn", "true");
		}
		return session;
	}

	/** A request of the session with the given parameters, as name, value, name, value...; a name may repeat:
	 * getParameterValues gives all its values, getParameter the last one. */
	public static HttpServletRequest request(HttpSession session, String... parameters) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, String[]> map = new HashMap<String, String[]>();
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			// Adds to earlier values of the same name. Example: "a","1","a","2" gives a = {1, 2},
			// and getParameter("a") returns "2".
			String[] values = map.getOrDefault(parameters[i], new String[0]);
			values = Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = parameters[i + 1];
			map.put(parameters[i], values);
		}
		when(request.getSession()).thenReturn(session);
		// Both getSession forms return the session, so getSession(false) finds it even when it is
		// logged out.
		when(request.getSession(org.mockito.ArgumentMatchers.anyBoolean())).thenReturn(session);
		when(request.getParameter(anyString())).thenAnswer(i -> map.containsKey(i.getArgument(0)) ? map.get(i.getArgument(0))[map.get(i.getArgument(0)).length - 1] : null);
		// Gives null for a name that was not passed, as the servlet API does.
		when(request.getParameterValues(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		when(request.getParameterMap()).thenReturn(map);
		when(request.getParameterNames()).thenAnswer(i -> Collections.enumeration(map.keySet()));
		when(request.getServerPort()).thenReturn(8443);
		// Every mocked request comes from this one address, which the ban rows in
		// BanAndConfigurationTest also use.
		when(request.getRemoteAddr()).thenReturn("192.0.2.1");
		return request;
	}

	/** A logged-in request with the given parameters. */
	public static HttpServletRequest request(String... parameters) {
		return request(session(true), parameters);
	}

	/** A response that remembers where it was redirected to (see {@link #redirect}) and what was written. */
	public static HttpServletResponse response() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		// Keyed by the mock, so several responses in one test are kept apart.
		doAnswer(i -> { redirects.put(response, i.getArgument(0)); return null; }).when(response).sendRedirect(anyString());
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		bodies.put(response, body);
		return response;
	}

	private static final Map<HttpServletResponse, String> redirects = new HashMap<HttpServletResponse, String>();
	private static final Map<HttpServletResponse, StringWriter> bodies = new HashMap<HttpServletResponse, StringWriter>();

	public static String redirect(HttpServletResponse response) {
		return redirects.get(response);
	}

	public static String body(HttpServletResponse response) {
		// Throws NullPointerException for a response not made by response().
		return bodies.get(response).toString();
	}

	/** Initializes a servlet with a mocked context, as the web application does. */
	public static <T extends HttpServlet> T init(T servlet) throws Exception {
		// The context is a bare mock, so every call on it returns null or a default.
		ServletConfig config = mock(ServletConfig.class);
		ServletContext context = mock(ServletContext.class);
		when(config.getServletContext()).thenReturn(context);
		servlet.init(config);
		return servlet;
	}
}
